/*
 * Binds the version detail layout from two plain strings, a version name and its description, each
 * with a setter that stores it and requests a rebind. executeBindings writes both strings into
 * their text views on every pass, whichever of them changed. The history link is a public field,
 * and no click listener is bound to it here.
 */
package cn.com.talletia.rn.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.R;

/**
 * Generated binding of layout activity_rnversion_detail: its views with an id and the variables versionName and
 * versionInfo.
 */
public class ActivityRnversionDetailBinding extends ViewDataBinding {
    public final View aboutDetailGoHistory;
    private final TextView aboutDetailVersionName;
    private final TextView aboutDetailVersionInfo;
    private String mVersionName;
    private String mVersionInfo;

    public ActivityRnversionDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        aboutDetailGoHistory = root.findViewById(R.id.about_detail_go_history);
        aboutDetailVersionName = root.findViewById(R.id.about_detail_version_name);
        aboutDetailVersionInfo = root.findViewById(R.id.about_detail_version_info);
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
        requestRebind();
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionInfo(String versionInfo) {
        mVersionInfo = versionInfo;
        requestRebind();
    }

    public String getVersionInfo() {
        return mVersionInfo;
    }

    @Override
    protected void executeBindings() {
        // Strings go in as they are, so null shows as empty text and the two views can be set
        // independently, for example a name with no description yet.
        aboutDetailVersionName.setText(mVersionName);
        aboutDetailVersionInfo.setText(mVersionInfo);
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
