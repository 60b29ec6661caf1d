/*
 * Dialog with two titles, a content line and two text buttons from one layout. The constructor
 * inflates the layout, and initViews binds the five views that every setter uses. No button has a
 * default click handler, so neither button dismisses unless the listener passed in does so. Text
 * setters leave visibility alone; only titleB's visibility is set here, through
 * setShowSecondTitle.
 */
package cn.com.talletia.zui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import cn.com.talletia.zui.R;

public class CommonTitleDialog extends Dialog {

    public Context context;
    public TextView titleA;
    public TextView titleB;
    public TextView contentView;
    public TextView leftButton;
    public TextView rightButton;

    public CommonTitleDialog(@NonNull Context context) {
        super(context, R.style.menu_dialog);
        this.context = context;
        setContentView(R.layout.layout_common_title_dialog);
        // Must follow setContentView, because findViewById searches that layout.
        initViews();
    }

    /**
     * 设置Dialog左按钮
     */
    public void setLeftButtonClickListener(View.OnClickListener listener){
        // Replaces any earlier listener; passing null leaves the button with no click action.
        leftButton.setOnClickListener(listener);
    }

    /**
     * 设置Dialog右按钮
     */
    public void setRightButtonClickListener(View.OnClickListener listener){
        rightButton.setOnClickListener(listener);
    }


    public void setDialogContentGravity(int gravity){
        contentView.setGravity(gravity);
    }
    public void setDialogContentText(String textMsg){
        contentView.setText(textMsg);
    }
    public void setDialogContentTextSize(float size){
        contentView.setTextSize(size);
    }
    public void setDialogLeftButtonText(String text){
        leftButton.setText(text);
    }
    public void setDialogLeftButtonTextSize(float size){
        leftButton.setTextSize(size);
    }
    public void setDialogRightButtonText(String text){
        rightButton.setText(text);
    }
    public void setDialogTitleAText(String text){
        titleA.setText(text);
    }
    public void setDialogTitleATextSize(float size){
        titleA.setTextSize(size);
    }
    public void setDialogTitleBText(String text){
        titleB.setText(text);
    }
    public void setDialogTitleBTextSize(float size){
        titleB.setTextSize(size);
    }


    public void setShowSecondTitle(boolean showSecondTitle){
        // GONE frees titleB's space in the layout, whereas INVISIBLE would keep it.
        titleB.setVisibility(showSecondTitle?View.VISIBLE:View.GONE);
    }

    public void setDialogRightButtonTextColor(@ColorInt int color){
        rightButton.setTextColor(color);
    }
    public void setDialogLeftButtonTextColor(@ColorInt int color){
        leftButton.setTextColor(color);
    }
    public void setDialogRightButtonTextSize(float size){
        rightButton.setTextSize(size);
    }
    /**
     * Final, so a subclass cannot override this method that the constructor calls.
     */
    public final void initViews() {
        titleA = findViewById(R.id.title_dialog_titlea);
        titleB = findViewById(R.id.title_dialog_titleb);
        contentView = findViewById(R.id.title_dialog_content);
        leftButton = findViewById(R.id.title_dialog_leftbtn);
        rightButton = findViewById(R.id.title_dialog_rightbtn);
    }
}
