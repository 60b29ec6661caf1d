/*
 * Fills the about layout from two variables: the app name and an app version info. Each typed
 * setter stores its value and calls requestRebind, and executeBindings then copies the current
 * name, version name and summary into their text views. setVariable returns false for every id, so
 * values go in only through the typed setters.
 */
package cn.com.talletia.rn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.talletia.router.appupdate.AppVersionInfo;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.R;

/**
 * Generated binding of layout activity_rnabout: its views with an id and the variables appname and info (the app
 * version info: its version name and summary).
 */
public class ActivityRnaboutBinding extends ViewDataBinding {
    public final ImageView rnIcon;
    public final TextView version;
    private final TextView aboutAppName;
    private final TextView aboutSummary;
    private String mAppname;
    private AppVersionInfo mInfo;

    public ActivityRnaboutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        rnIcon = root.findViewById(R.id.rn_icon);
        version = root.findViewById(R.id.version);
        aboutAppName = root.findViewById(R.id.about_app_name);
        aboutSummary = root.findViewById(R.id.about_summary);
    }

    public void setAppname(String appname) {
        mAppname = appname;
        requestRebind();
    }

    public String getAppname() {
        return mAppname;
    }

    public void setInfo(AppVersionInfo info) {
        mInfo = info;
        requestRebind();
    }

    public AppVersionInfo getInfo() {
        return mInfo;
    }

    @Override
    protected void executeBindings() {
        aboutAppName.setText(mAppname);
        // The name is bound on its own, so setting only appname shows it while the version and
        // summary stay empty until info arrives.
        version.setText(mInfo == null ? null : mInfo.getVersionName());
        aboutSummary.setText(mInfo == null ? null : mInfo.getSummary());
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
