/*
 * Wires up the views of the app detail layout, found by id once in the constructor, and gives one
 * click listener to four of them. setClickListener stores the listener and calls requestRebind,
 * which has the data-binding runtime run executeBindings later, so the listener reaches the views
 * only after that pass. The generic setVariable accepts no variable, so the listener can be set
 * only through its typed setter.
 */
package cn.com.talletia.rn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.R;

/**
 * Generated binding of layout activity_app_detail: its views with an id and the variable clickListener, the click
 * listener of the back, open, about and feedback views.
 */
public class ActivityAppDetailBinding extends ViewDataBinding {
    public final TextView aadAppName;
    public final ImageView aadIcon;
    public final TextView rnAppDesc;
    public final TextView aadDealFav;
    private final View aadBack;
    private final View aadStart;
    private final View aadGoAbout;
    private final View aadFeedBack;
    private View.OnClickListener mClickListener;

    public ActivityAppDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        aadAppName = root.findViewById(R.id.aad_app_name);
        aadIcon = root.findViewById(R.id.aad_icon);
        rnAppDesc = root.findViewById(R.id.rn_app_desc);
        aadDealFav = root.findViewById(R.id.aad_deal_fav);
        aadBack = root.findViewById(R.id.aad_back);
        aadStart = root.findViewById(R.id.aad_start);
        aadGoAbout = root.findViewById(R.id.aad_go_about);
        aadFeedBack = root.findViewById(R.id.aad_feed_back);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
        requestRebind();
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }

    @Override
    protected void executeBindings() {
        // The same listener serves all four views, so it must tell them apart by the clicked view;
        // a null listener leaves all four without a click handler.
        aadBack.setOnClickListener(mClickListener);
        aadStart.setOnClickListener(mClickListener);
        aadGoAbout.setOnClickListener(mClickListener);
        aadFeedBack.setOnClickListener(mClickListener);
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
