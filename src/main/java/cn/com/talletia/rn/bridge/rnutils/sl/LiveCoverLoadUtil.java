/*
 * Saves and reads back a cover path for each device id through a database helper, which the
 * constructor builds from the given context; updates and lookups both pass through that one
 * helper.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.content.Context;

import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.LiveCoverBean;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.database.LiveCoverLoadDBHelper;

public class LiveCoverLoadUtil {
    private final LiveCoverLoadDBHelper helper;

    public LiveCoverLoadUtil(Context context){
        helper=new LiveCoverLoadDBHelper(context);
    }

    /**
     * The url argument is stored as the cover path, paired with the device id in a fresh bean.
     */
    public void updateCoverPath(String devId, String url) {
        LiveCoverBean bean=new LiveCoverBean();
        bean.setDevId(devId);
        bean.setCoverPath(url);
        helper.update(bean);
    }

    public String getCoverPath(String devId) {
        return helper.queryCoverPath(devId);
    }
}
