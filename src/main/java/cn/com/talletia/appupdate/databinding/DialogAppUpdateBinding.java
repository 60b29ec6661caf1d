/*
 * Binds the app-update dialog's layout by hand. The constructor looks up the close button, update
 * button, progress bar and message text by id. setVersionResponse stores the response and requests
 * a rebind, and executeBindings then writes the version name and summary into the message text.
 * setVariable lets the data-binding runtime set the same value through its BR id.
 */
package cn.com.talletia.appupdate.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.app.base.BR;
import cn.com.talletia.appupdate.R;
import cn.com.talletia.appupdate.data.AppVersionResponse;

/**
 * Generated binding of layout dialog_app_update: variable versionResponse shows the new
 * version's name and summary.
 */
public class DialogAppUpdateBinding extends ViewDataBinding {
  public final ImageView closeDialogButton;
  public final Button updateButton;
  public final ProgressBar updateProgressBar;
  public final TextView updateMessage;
  private AppVersionResponse mVersionResponse;

  public DialogAppUpdateBinding(DataBindingComponent bindingComponent, View root) {
    // The third argument is the count of observed local fields. It is 0, so a change inside the
    // response shows only after setVersionResponse or invalidateAll.
    super(bindingComponent, root, 0);
    closeDialogButton = root.findViewById(R.id.closeDialogButton);
    updateButton = root.findViewById(R.id.updateButton);
    updateProgressBar = root.findViewById(R.id.updateProgressBar);
    updateMessage = root.findViewById(R.id.updateMessage);
  }

  public void setVersionResponse(AppVersionResponse versionResponse) {
    mVersionResponse = versionResponse;
    requestRebind();
  }

  public AppVersionResponse getVersionResponse() {
    return mVersionResponse;
  }

  @Override
  public boolean setVariable(int variableId, Object value) {
    // Any other variable id returns false. A value of the wrong type for this id fails the cast.
    if (variableId != BR.versionResponse) return false;
    setVersionResponse((AppVersionResponse) value);
    return true;
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Reports no pending work, even right after requestRebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    // A missing response or bo clears the text. For example, name 2.1.0 with summary "Fixes" gives
    // two lines, 2.1.0 then Fixes. With a null or empty summary only 2.1.0 is shown.
    AppVersionResponse.BoBean bo = mVersionResponse == null ? null : mVersionResponse.getBo();
    if (bo == null) {
      updateMessage.setText("");
    } else {
      String name = bo.getVersionName() == null ? "" : bo.getVersionName();
      String summary = bo.getSummary() == null ? "" : bo.getSummary();
      updateMessage.setText(summary.isEmpty() ? name : name + "\n" + summary);
    }
  }
}
