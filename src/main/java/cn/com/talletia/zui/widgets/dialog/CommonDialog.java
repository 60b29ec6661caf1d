/*
 * Builds a confirm-style dialog from one layout. The constructor inflates the layout, then
 * initViews binds the title, content, two buttons and button row, and the setters change text,
 * style and visibility on those bound fields. By default the cancel button dismisses the dialog.
 * The click setters replace that handler, and the sure button never dismisses by itself.
 */
package cn.com.talletia.zui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import cn.com.talletia.zui.R;

public class CommonDialog extends Dialog {
    public TextView titleView;
    public TextView contentView;
    public Button sureButton;
    public Button cancelButton;
    public Context context;
    public LinearLayout buttonLayout;

    /**
     * Shows both buttons and paints the window background white; the three-argument constructor
     * uses a transparent background instead.
     */
    public CommonDialog(@NonNull Context context) {
        super(context, R.style.menu_dialog);
        this.context = context;
        setContentView(R.layout.dialog_common);
        Window dialogWindow = getWindow();
        // getWindow() can return null, so the background is set only when a window exists.
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        // Must come after setContentView, because findViewById searches the layout that was just
        // set.
        initViews(true, true);
    }

    public CommonDialog(@NonNull Context context, boolean showOK, boolean showCancel) {
        super(context, R.style.menu_dialog);
        this.context = context;
        setContentView(R.layout.dialog_common);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        initViews(showOK, showCancel);
    }

    public void setCancelBtnText(String text) {
        // Setting the text also makes the button visible, even if the constructor hid it with
        // showCancel false; the divider line is not updated.
        cancelButton.setText(text);
        cancelButton.setVisibility(View.VISIBLE);
    }


    public void setContentPaddingDIP(int left, int top, int right, int bottom) {
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        // Each dip value is converted to pixels with the screen density and then cast, which
        // truncates: at density 2.625 a value of 10 gives 26.25 and becomes 26.
        left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, left, dm);
        top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, top, dm);
        right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, right, dm);
        bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottom, dm);
        contentView.setPadding(left, top, right, bottom);
    }

    public void setContentText(String text) {
        contentView.setText(text);
        contentView.setVisibility(View.VISIBLE);
    }

    public void setContentTextHtml(String text) {
        // Html.fromHtml parses the string as HTML markup, so tags become styling instead of
        // literal text.
        contentView.setText(Html.fromHtml(text));
        contentView.setVisibility(View.VISIBLE);
    }

    public void setSureBtnText(String text) {
        sureButton.setText(text);
        sureButton.setVisibility(View.VISIBLE);
    }

    public void setSureBtnTextColor(@ColorInt int color) {
        sureButton.setTextColor(color);
        // Changing the colour also forces the button visible, just as setSureBtnText does.
        sureButton.setVisibility(View.VISIBLE);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
    }


    /**
     * 初始化控件及按钮的显示状态，供构造函数调用。
     */
    public final void initViews(boolean showOK, boolean showCancel) {
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        sureButton = findViewById(R.id.btn_sure);
        cancelButton = findViewById(R.id.btn_cancel);
        buttonLayout = findViewById(R.id.ll_button);
        View line = findViewById(R.id.dialog_line);

        // Each button is hidden on its own, and the divider shows only when both are visible; e.g.
        // showOK true with showCancel false hides the line.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        sureButton.setVisibility(showOK ? View.VISIBLE : View.GONE);
        line.setVisibility(showCancel && showOK ? View.VISIBLE : View.GONE);
        // Default action: dismiss only. setCancelBtnClicklistener replaces this handler.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setBtLeftBoldStyle() {
        // Applies bold to sureButton; setBtRightBoldStyle does the same for cancelButton.
        sureButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public void setBtRightBoldStyle() {
        cancelButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public void hideButtons() {
        // Hides the whole ll_button row and everything inside it, whatever the visibility of each
        // button.
        buttonLayout.setVisibility(View.GONE);
    }

    public void setCancelBtnClicklistener(final BtnOnclick listener) {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the click does nothing, not even dismiss, because dismiss
                // sits inside the null check; this replaces the default dismiss handler.
                if (listener != null) {
                    listener.btnClick(v);
                    dismiss();
                }
            }
        });
    }

    public void setCancelBtnTextColor(@ColorInt int color) {
        cancelButton.setTextColor(color);
    }

    public void setCancelBtnTextSize(float size) {
        // TextView.setTextSize(float) reads the value in sp units; this holds for every size
        // setter here.
        cancelButton.setTextSize(size);
    }

    public void setContentGravity(int gravity) {
        contentView.setGravity(gravity);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        // Takes raw pixels, unlike setContentPaddingDIP.
        contentView.setPadding(left, top, right, bottom);
    }

    public void setContentTextClickListener(final BtnOnclick listener) {
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Runs the listener first, then dismisses the dialog, but only when a listener
                    // was given.
                    listener.btnClick(v);
                    dismiss();
                }
            }
        });
    }

    public void setContentTextColor(@ColorInt int color) {
        contentView.setTextColor(color);
    }

    public void setContentTextSize(float size) {
        contentView.setTextSize(size);
    }

    public void setSureBtnClicklistener(final BtnOnclick listener) {
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the cancel and content handlers, this one does not dismiss, so the
                // listener must call dismiss if the dialog should close.
                if (listener != null) {
                    listener.btnClick(v);
                }
            }
        });
    }

    public void setSureBtnTextSize(float size) {
        sureButton.setTextSize(size);
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    public void setTitleTextSize(float size) {
        titleView.setTextSize(size);
    }

    public void setTitleVisible(boolean visible) {
        // INVISIBLE keeps the title's space in the layout; setTitleText makes the title visible
        // again.
        titleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    public void setTvTitleBoldStyle() {
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    public interface BtnOnclick {

        void btnClick(View view);

    }
}
