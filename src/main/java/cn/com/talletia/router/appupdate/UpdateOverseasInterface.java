/*
 * Service contract with a route path constant. Both checks return LiveData<Boolean>, so callers
 * observe the answer instead of receiving it directly.
 */
package cn.com.talletia.router.appupdate;

import android.app.Activity;

import androidx.lifecycle.LiveData;

import cn.com.talletia.framework.base.IBaseServiceInterface;

public interface UpdateOverseasInterface extends IBaseServiceInterface {
    String APP_UPDATEOVERSEAS_SERVICE = "/updateoverseas/UpdateOverseasService";

    LiveData<Boolean> checkUpdate(Activity activity, Boolean flag);

    LiveData<Boolean> isHasNewVersion(Activity activity);
}
