/*
 * Builds the same bottom-anchored, untitled dialog as the first builder from a second layout. It
 * adds a neutral button beside the positive and negative ones and drops the bold text, icon list
 * and divider handling. Setters record text, listeners, items or a content view on the Builder,
 * and create reads them once to fill or hide each part, wiring clicks to the listeners together
 * with the new dialog. After create the builder holds the list view, content container and message
 * view of the latest dialog, which setMessageCenter then uses.
 */
package com.talletia.slui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

public class AlertDialog2 extends AppCompatDialog {
  public static final String TAG = "Builder";

  public AlertDialog2(Context context) {
    this(context, 0);
  }
  

  public AlertDialog2(Context context, int themeResId) {
    super(context, themeResId);
    // Dropping the title feature must come before setContentView, which create calls right after
    // constructing the dialog.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  public static class Builder {
    public Context context;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnClickListener neutralListener;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public String neutralText;

    public View contentView;

    public CharSequence[] items;
    public DialogInterface.OnClickListener mOnClickListener;
    public ListView listView;

    public LinearLayout contentContainer;

    public TextView messageView;

    /**
     * Any value other than Gravity.CENTER leaves the message with the layout's gravity;
     * setMessageCenter switches it to centered.
     */
    public int messageGravity = -100;


    public Builder(Context context) {
      this.context = context;
    }

    public View customView;



    /**
     * Each call inflates a new layout and dialog from the current fields without clearing them, so
     * repeated calls give dialogs with identical settings.
     */
    public AlertDialog2 create() {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      AlertDialog2 dialog = new AlertDialog2(context,R.style.ZTEDialogTheme);


      View layout = inflater.inflate(R.layout.my_alert_2, null);
      listView = (ListView) layout.findViewById(android.R.id.list);
      contentContainer = layout.findViewById(R.id.content);
      dialog.setContentView(layout);
      Window window = dialog.getWindow();
      CommonUiUtils.initDialogWindow(window);
      window.setDimAmount(0.3f);

      if (title != null) {
        ((TextView) layout.findViewById(R.id.alert_title)).setText(title);
      } else {
        ((TextView) layout.findViewById(R.id.alert_title)).setVisibility(View.GONE);
      }

      if (positiveText != null) {
        int positiveId = R.id.ok_action;
        ((Button) layout.findViewById(positiveId)).setText(positiveText);
        if (positiveListener != null) {
          ((Button) layout.findViewById(positiveId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Forwards BUTTON_POSITIVE and the dialog to the listener; closing the dialog is
              // left to that listener.
              positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
          });
        }
      } else {
        // A listener given without text has no effect, because its button is hidden.
        layout.findViewById(R.id.ok_action).setVisibility(View.GONE);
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

      if (neutralText != null) {
        int neutralId = R.id.neutral_action;
        ((Button) layout.findViewById(neutralId)).setText(neutralText);
        if (neutralListener != null) {
          ((Button) layout.findViewById(neutralId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Reports BUTTON_NEUTRAL, the platform's constant for the third dialog button.
              neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
          });
        }
      } else {
        layout.findViewById(R.id.neutral_action).setVisibility(View.GONE);
      }



      // The button bar is hidden only when all three texts are null. Any single button keeps it
      // visible, and this layout has no divider to toggle.
      if (negativeText == null && positiveText == null && neutralText == null) {
        layout.findViewById(R.id.buttonPanel).setVisibility(View.GONE);
      }

      // 默认隐藏content
      if (contentContainer != null) {
        contentContainer.setVisibility(View.GONE);
      }

      // The message wins over a custom content view: contentView is added only when message is
      // null, into a container that starts hidden.
      if (message != null) {
        messageView = (TextView) layout.findViewById(R.id.alert_message);
        messageView.setText(message);
          messageView.setVisibility(View.VISIBLE);
        // There is no line-count check here, so a one-line message is centered only after
        // setMessageCenter.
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
      
      // A fresh ArrayAdapter over items is built on every create call, and each row uses the
      // library's list item layout.
      if (items != null) {
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(new ArrayAdapter<CharSequence>(context,R.layout.my_dialog_list_item, items));
        if (mOnClickListener != null) {
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The clicked position is passed as which, indexing into items.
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

    /**
     * Cannot be chained. After create it also updates the message view already shown.
     */
    public void setMessageCenter(){
        messageGravity = Gravity.CENTER;
        if (messageView != null){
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

    /**
     * Setting neutral text is what makes the third button visible in create.
     */
    public Builder setNeutralButton(String text,
                                     DialogInterface.OnClickListener listener) {
      this.neutralText = text;
      this.neutralListener = listener;
      return this;
    }

    public Builder setNeutralButton(int textId,
                                     DialogInterface.OnClickListener listener) {
      this.neutralText = (String) context.getText(textId);
      this.neutralListener = listener;
      return this;
    }

  }
}
