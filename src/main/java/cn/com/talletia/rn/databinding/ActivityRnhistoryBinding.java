/*
 * Binds the history layout: the version list is given to callers as a public field, and the one
 * variable, a version info, feeds only the version name above it. setInfo stores the value and
 * requests a rebind, after which executeBindings writes the name.
 */
package cn.com.talletia.rn.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.talletia.router.appupdate.AppVersionInfo;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.R;

/**
 * Generated binding of layout activity_rnhistory: its views with an id and the variable info (the app version info,
 * its version name shown above the history).
 */
public class ActivityRnhistoryBinding extends ViewDataBinding {
    public final RecyclerView versionList;
    private final TextView historyVersionName;
    private AppVersionInfo mInfo;

    public ActivityRnhistoryBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        versionList = root.findViewById(R.id.version_list);
        historyVersionName = root.findViewById(R.id.history_version_name);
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
        // A null info writes null text, so the heading shows empty; the info's history items are
        // not read here.
        historyVersionName.setText(mInfo == null ? null : mInfo.getVersionName());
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
