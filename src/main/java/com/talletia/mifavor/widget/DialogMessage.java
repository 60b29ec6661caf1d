/*
 * Centres a dialog message that fits on one line and start-aligns it once it wraps, choosing the
 * alignment after a first measure pass.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;

public class DialogMessage extends TextViewZTE {

    public DialogMessage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DialogMessage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogMessage(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        // getLayout returns null until the text has been laid out; in that case the size from the
        // first super.onMeasure stands.
        if(layout != null){
            int lineCount = layout.getLineCount();
            Log.d("DialogMessage","DialogMessage onMeasure lineCount:"+lineCount);
            if(lineCount > 1){
                setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
            }else{
                setTextAlignment(TEXT_ALIGNMENT_CENTER);
            }
            // Measures again so that the final size reflects the alignment just set.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
