/*
 * Builds and shows a privacy consent dialog for the splash screen that cannot be cancelled. It has
 * two modes: a first-time mode with an opt-in checkbox and a bolded notice, and a changed-terms
 * mode without them. show calls initMsg to load the localized strings, then builds the dialog,
 * using setLinkText to turn link phrases inside the body texts into clickable spans. A tapped link
 * goes through openPrivacyLink or openUserLink to SectionedListUpdate with linkCallback. Accept
 * and refuse report to the PrivacyCallback, and accept also stores the checkbox choice and the
 * privacy link.
 */
package com.talletia.smarthome.ui.privacy;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.base.sl.PreferenceUtils;
import cn.com.talletia.app.base.sl.PrivacyUtils;

import com.talletia.slui.AlertDialog;
import com.talletia.smarthome.R;
import com.talletia.smarthome.ui.SplashActivity;
import com.talletia.smarthome.ui.fttrnode.PrivacyDetailActivity;
import com.talletia.smarthome.util.SectionedListUpdate;
import com.talletia.smarthome.utils.AppLogger;

/**
 * 模块名: ui
 * 类功能描述: 隐私管理提示类（同意又或不同意，做相关操作）
 */
public class PrivacyDialog {
    public static final String TAG = "PrivacyDialog";
    public PrivacyCallback callback;
    public SplashActivity activity;
    public AlertDialog dialog;
    public int titleResId;
    /**
     * Fixed at construction; true selects the changed-terms layout and strings, false the
     * first-time ones.
     */
    public boolean changedMode;
    public String contentText;
    public String dialogText;
    public String boldText;
    /**
     * Filled by initMsg; until then both are empty, so a span placed with them would cover no
     * text.
     */
    public String link1Text = "";
    public String link2Text = "";

    public PrivacyDialog(SplashActivity activity, PrivacyCallback callback, boolean change) {
        this.activity = activity;
        this.callback = callback;
        this.changedMode = change;
    }

    /**
     * Clearing the field lets the next show build a fresh dialog; a second call does nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            AppLogger.INSTANCE.d(TAG, "dismiss");
        }
    }

    /**
     * Draws its range in the app green with an underline and opens the privacy link when tapped;
     * link2Span does the same for the user link.
     */
    public ClickableSpan link1Span = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(activity.getResources().getColor(R.color.zte_green));
            ds.setUnderlineText(true);
        }

        public void onClick(View widget) {
            openPrivacyLink();
        }
    };

    public ClickableSpan link2Span = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(activity.getResources().getColor(R.color.zte_green));
            ds.setUnderlineText(true);
        }

        public void onClick(View widget) {
            openUserLink();
        }
    };

    /**
     * Both links show the page of the chosen cloud's server info, as the area picker's privacy
     * overlay does; without an answer a toast tells so.
     */
    public SectionedListUpdate.ClickCallback linkCallback = new SectionedListUpdate.ClickCallback() {
        @Override
        public void privacyClickListener() {
            activity.startActivity(new Intent(activity, PrivacyDetailActivity.class));
        }

        @Override
        public void linkException() {
            Toast.makeText(activity, R.string.fail_to_get_server_info, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Passes 1 to privacyUpdate, where openUserLink passes 0; the outcome arrives through
     * linkCallback.
     */
    public final void openPrivacyLink() {
        SectionedListUpdate.INSTANCE.privacyUpdate(1, linkCallback);
    }

    public final void openUserLink() {
        SectionedListUpdate.INSTANCE.privacyUpdate(0, linkCallback);
    }

    /**
     * Applies up to three spans to txt: link1Span over the last occurrence of link1Text, link2Span
     * over the first occurrence of link2Text when given, and bold over start to start + textLength
     * when bold is set. For txt "Terms: Policy, see Policy" and link1Text "Policy", lastIndexOf
     * gives 19, so the span covers 19 to 25. Both link texts are expected inside txt, since a
     * missing one gives index -1.
     */
    public final void setLinkText(TextView tv, String txt, int start, int textLength,
                             ClickableSpan link1Span, ClickableSpan link2Span, boolean bold) {
        SpannableString spannableString;
        //设置富文本
        spannableString = new SpannableString(txt);
        //为第一个链接文字添加超链接
        spannableString.setSpan(link1Span, txt.lastIndexOf(link1Text), txt.lastIndexOf(link1Text) + link1Text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//不包括头尾的新输入字符
        if (link2Span != null) {
            spannableString.setSpan(link2Span, txt.indexOf(link2Text), txt.indexOf(link2Text) + link2Text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //不包括头尾的新输入字符
        }
        if (bold) {
            StyleSpan style = new StyleSpan(Typeface.BOLD);
            spannableString.setSpan(style, start, start + textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //不包括头尾的新输入字符
        }
        // Without LinkMovementMethod the TextView would draw the spans but not pass taps to their
        // onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spannableString);
    }

    /**
     * contentText and boldText are loaded only in first-time mode, and only that mode's branch of
     * show reads them.
     */
    public void initMsg() {
        String appName = activity.getString(R.string.app_name);
        link1Text = activity.getString(R.string.htmltext1, appName);
        link2Text = activity.getString(R.string.htmltext2, appName);
        if (!changedMode) {
            titleResId = R.string.privacydlg_title;
            dialogText = activity.getString(R.string.htmltext3, appName, appName);
            contentText = activity.getString(R.string.privacy_content3, appName);
            boldText = activity.getString(R.string.boldtext);
        } else {
            titleResId = R.string.alert_title;
            dialogText = activity.getString(R.string.htmltext3_changed, appName, appName);
        }
    }

    public void show() {
        AppLogger.INSTANCE.d(TAG, "show alertDialog:" + dialog);
        initMsg();
        // The dialog is built only when none exists; initMsg still runs on each call, but a reused
        // dialog keeps the texts it was built with.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(titleResId);
            final View checkView = LayoutInflater.from(activity).inflate(R.layout.privacy_layout, null);
            TextView dialogContext = checkView.findViewById(R.id.downContext);
            CheckBox agreeCheck = checkView.findViewById(R.id.agree_check);
            // Changed mode hides the checkbox and swaps the no_change section for the changed one,
            // linking both texts in one view; first-time mode links only the privacy text, across
            // two views.
            if (changedMode) {
                agreeCheck.setVisibility(View.GONE);
                checkView.findViewById(R.id.no_change).setVisibility(View.GONE);
                checkView.findViewById(R.id.changed).setVisibility(View.VISIBLE);
                // Bold is off here, so the start and length arguments have no effect.
                setLinkText(dialogContext, dialogText, 0, dialogText.indexOf(link1Text),
                        link1Span, link2Span, false);
            } else {
                TextView link1View = checkView.findViewById(R.id.link1);
                // Bolds boldText inside contentText, located by its first occurrence.
                setLinkText(link1View, contentText, contentText.indexOf(boldText),
                        boldText.length(), link1Span, null, true);
                setLinkText(dialogContext, dialogText, 0, dialogText.indexOf(link1Text),
                        link1Span, null, false);
            }
            builder.setContentView(checkView);
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.INSTANCE.d(TAG, "setPositiveButton onClick");
                    dialog.dismiss();
                    if (!changedMode) {
                        // The opt-in is stored only in first-time mode, where the checkbox is
                        // visible.
                        PreferenceUtils.setBooleanPreference(activity.getApplicationContext(),
                                "experience_refine", agreeCheck.isChecked());
                    }
                    if (callback != null) {
                        callback.onPrivacyOk();
                    }
                    // Runs after the callback, so the link is saved only once onPrivacyOk has
                    // returned.
                    PrivacyUtils.savePrivacyLink(activity, activity.getString(R.string.privacy_link));
                }
            });
            builder.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.INSTANCE.d(TAG, "setPositiveButton onClick");
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onPrivacyDeny();
                    }
                }
            });
            dialog = builder.create();
        }

        // With cancelling off, back presses and outside taps cannot close it; the user must accept
        // or refuse.
        dialog.setCancelable(false);
        dialog.show();
    }
}
