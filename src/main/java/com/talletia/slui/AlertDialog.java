/*
 * Builds a bottom-anchored dialog with no system title from one inflated layout, with an optional
 * title, up to two buttons, a message or a custom content view, and a list. Callers set fields
 * through the chained Builder setters and then call create. Create reads every field once, hides
 * each unused part, and wires button and list clicks to the supplied DialogInterface listeners
 * along with the new dialog. The builder keeps the list view, content container, message view and
 * positive button it found, so setMessageCenter and getPostiveButton act on the most recently
 * created dialog.
 */
package com.talletia.slui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.ScanResult;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

public class AlertDialog extends AppCompatDialog {
  public static final String TAG = "Builder";

  public AlertDialog(Context context) {
    this(context, 0);
  }
  

  public AlertDialog(Context context, int themeResId) {
    super(context, themeResId);
    // The title feature has to be dropped before any content is set, and create sets the content
    // right after constructing the dialog; the layout supplies its own title view.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  public static class Builder {
    public Context context;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;

    public ArrayAdapter adapter;

    public View contentView;

    public CharSequence[] items;
    public DialogInterface.OnClickListener mOnClickListener;
    public ListView listView;

    public LinearLayout contentContainer;

    public TextView messageView;

    /**
     * Keeps this value, which differs from Gravity.CENTER, until setMessageCenter is called;
     * create centers the message on this basis only when it equals Gravity.CENTER.
     */
    public int messageGravity = -100;

    public String boldText;
    public String boldText2;
    public String boldText3;

    public View divider;

    /**
     * Filled by create from the inflated layout, so getPostiveButton returns null until create has
     * run and afterwards returns the button of the latest dialog, whether shown or hidden.
     */
    public Button positiveButton = null;

    public Button getPostiveButton() {
      return this.positiveButton;
    }

    /**
     * Set by setIconArrayAdapter so that create shows the list even when items is null.
     */
    public boolean hasIconList;

    public Builder(Context context) {
      this.context = context;
    }

    /**
     * Each call inflates a fresh layout and dialog, but the builder fields are read, not cleared.
     * Calling create again therefore yields a second dialog with the same settings, reusing any
     * adapter built on the first call.
     */
    public AlertDialog create() {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      AlertDialog dialog = new AlertDialog(context,R.style.ZTEDialogTheme);

      View layout = inflater.inflate(R.layout.my_alert, null);
      listView = (ListView) layout.findViewById(android.R.id.list);
      contentContainer = layout.findViewById(R.id.content);
      dialog.setContentView(layout);
      Window window = dialog.getWindow();
      CommonUiUtils.initDialogWindow(window);
      window.setDimAmount(0.3f);


      int positiveId = R.id.ok_action;
      positiveButton = layout.findViewById(positiveId);

      if (title != null) {
        ((TextView) layout.findViewById(R.id.alert_title)).setText(title);
      } else {
        ((TextView) layout.findViewById(R.id.alert_title)).setVisibility(View.GONE);
      }


      if (positiveText != null) {
        ((Button) layout.findViewById(positiveId)).setText(positiveText);
        if (positiveListener != null) {

          ((Button) layout.findViewById(positiveId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
          });
        }
      } else {
        // Without text the button is hidden, even if a listener was given.
        layout.findViewById(positiveId).setVisibility(View.GONE);
      }
      

      if (negativeText != null) {
        int negativeId = R.id.cancel_action;
        ((Button) layout.findViewById(negativeId)).setText(negativeText);
        if (negativeListener != null) {
          ((Button) layout.findViewById(negativeId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
          });
        }
      } else {
        layout.findViewById(R.id.cancel_action).setVisibility(View.GONE);
      }

      divider = layout.findViewById(R.id.divider);
      // 按钮为空的时候隐藏按钮栏
      if (negativeText == null && positiveText == null) {
        layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
      } else if (negativeText != null && positiveText != null) {
        divider.setVisibility(View.VISIBLE);
      } else {
        divider.setVisibility(View.GONE);
      }


      // 默认隐藏content
      if (contentContainer != null) {
        contentContainer.setVisibility(View.GONE);
      }


      // A message takes precedence, so the custom content view is added only when message is null.
      if (message != null) {
        messageView = (TextView) layout.findViewById(R.id.alert_message);
        final TextView shownMessageView = messageView;
        // Runs once before the first draw, when the line count is known. A message that fits on
        // one line is centered, while longer ones keep the layout's gravity. Returning false
        // cancels that draw pass so the text is drawn again with the new gravity.
        messageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                  @Override
                  public boolean onPreDraw() {
                    //在这里可以获取到view的信息，并修改view的显示
                    int count = shownMessageView.getLineCount();
                    if (count == 1) {
                      shownMessageView.setGravity(Gravity.CENTER);
                    }
                    shownMessageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                  }
                });
         // Each non-empty bold string is bolded at its first occurrence in message. For example,
         // message "Connect to Home?" with boldText "Home" gives start 11 and a bold span from 11
         // to 15.
         if (!TextUtils.isEmpty(boldText) || !TextUtils.isEmpty(boldText2) || !TextUtils.isEmpty(boldText3)) {
          SpannableString spannableString = new SpannableString(message);
          if (!TextUtils.isEmpty(boldText)) {
            int start = message.indexOf(boldText);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          if (!TextUtils.isEmpty(boldText2)) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), message.indexOf(boldText2), message.indexOf(boldText2) + boldText2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          if (!TextUtils.isEmpty(boldText3)) {
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), message.indexOf(boldText3), message.indexOf(boldText3) + boldText3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
          messageView.setMovementMethod(LinkMovementMethod.getInstance());
          messageView.setText(spannableString);
        } else {
          messageView.setText(message);
        }


          messageView.setVisibility(View.VISIBLE);

        // Centering is also forced when setMessageCenter was called before create, whatever the
        // line count.
        if (messageGravity == Gravity.CENTER) {
          messageView.setGravity(Gravity.CENTER);
        }
      } else if (contentView != null) {
        contentContainer.setVisibility(View.VISIBLE);
        contentContainer.removeAllViews();
        contentContainer.addView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      
      // The list shows for plain items or for the icon adapter. An adapter already held, such as
      // the one from setIconArrayAdapter, is used as is, so it wins over items when both were set.
      if (items != null || hasIconList) {
        listView.setVisibility(View.VISIBLE);
        if (adapter == null) {
          adapter = new ArrayAdapter<CharSequence>(context, R.layout.my_dialog_list_item, items);
        }
        listView.setAdapter(adapter);
        if (mOnClickListener != null) {
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The row position is passed as the which argument, so the listener gets the index
              // into items or into the adapter.
              mOnClickListener.onClick(dialog, position);
            }
          });
        }
      }
      dialog.setContentView(layout);
      return dialog;
    }

    public Builder setTitle(int titleResourceId) {
      this.title = (String) context.getText(titleResourceId);
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    public Builder setMessage(int messageResourceId) {
      this.message = (String) context.getText(messageResourceId);
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setMessage(String message, String boldText) {
      this.message = message;
      this.boldText = boldText;
      return this;
    }

    public Builder setMessage(String message, String boldText, String boldText2, String boldText3) {
      this.message = message;
      this.boldText = boldText;
      this.boldText2 = boldText2;
      this.boldText3 = boldText3;
      return this;
    }

    /**
     * Returns void, so it cannot be chained. Before create it only records the gravity; after
     * create it also centers the message view already shown.
     */
    public void setMessageCenter() {
      messageGravity = Gravity.CENTER;
      if (messageView != null) {
        messageView.setGravity(Gravity.CENTER);
      }
    }

    public Builder setContentView(View v) {
      contentView = v;
      return this;
    }

    public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
      this.items = items;
      this.mOnClickListener = listener;
      return this;
    }

    /**
     * Replaces any adapter and list listener set earlier; IconArrayAdapter builds the rows from
     * the scan results.
     */
    public Builder setIconArrayAdapter(List<ScanResult> scanResults,
                                              DialogInterface.OnClickListener listener) {
      this.adapter = new IconArrayAdapter(context, scanResults);
      this.mOnClickListener = listener;
      this.hasIconList = true;
      return this;
    }

    public Builder setPositiveButton(String text,
                                     DialogInterface.OnClickListener listener) {
      this.positiveText = text;
      this.positiveListener = listener;
      return this;
    }

    public Builder setPositiveButton(int textId,
                                     DialogInterface.OnClickListener listener) {
      this.positiveText = (String) context.getText(textId);
      this.positiveListener = listener;
      return this;
    }

    public Builder setNegativeButton(String text,
                                     DialogInterface.OnClickListener listener) {
      this.negativeText = text;
      this.negativeListener = listener;
      return this;
    }

    public Builder setNegativeButton(int textId,
                                     DialogInterface.OnClickListener listener) {
      this.negativeText = (String) context.getText(textId);
      this.negativeListener = listener;
      return this;
    }
  }
}
