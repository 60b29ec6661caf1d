/*
 * Keeps the dividers of a dialog's three-button row in step with which buttons are visible. The
 * buttons and dividers are looked up by id once and cached in two public arrays. Before each
 * measure pass the visible buttons are counted, and each divider is shown only where it sits
 * between two visible buttons.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.talletia.extres.R;

public class DialogButtonBar extends LinearLayout {

    /**
     * initButtons fills this in the order button2, button3, button1, and updateDividers relies on
     * that order.
     */
    public View[] buttons = new View[3];
    public View[] dividers = new View[2];

    public DialogButtonBar(Context context) {
        super(context);
    }

    public DialogButtonBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogButtonBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogButtonBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final void initButtons(){
        // A non-null first slot means the lookup has already run, so the calls made on every
        // measure pass skip findViewById.
        if(buttons[0] != null){
            return;
        }
        buttons[0] = findViewById(android.R.id.button2);
        buttons[1] = findViewById(android.R.id.button3);
        buttons[2] = findViewById(android.R.id.button1);

        dividers[0] = findViewById(R.id.divider1);
        dividers[1] = findViewById(R.id.divider2);
    }

    public final void updateDividers(){
        initButtons();
        int visibleCount = 0;
        View lastView = null;
        for(int i=0;i<buttons.length;i++){
            if(buttons[i].getVisibility() == VISIBLE){
                visibleCount++;
                lastView = buttons[i];
            }
        }
        // No branch matches when no button is visible, so the dividers keep whatever visibility
        // they already had.
        if(visibleCount == 3){
            dividers[0].setVisibility(VISIBLE);
            dividers[1].setVisibility(VISIBLE);
        }else if(visibleCount == 1){
            dividers[0].setVisibility(GONE);
            dividers[1].setVisibility(GONE);
        }else if(visibleCount == 2){
            // If the middle button is the last visible one, only the first divider is visible
            if(lastView == buttons[1]){
                dividers[0].setVisibility(VISIBLE);
                dividers[1].setVisibility(GONE);
            }else{
                dividers[0].setVisibility(GONE);
                dividers[1].setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The dividers are updated before super.onMeasure, so a divider set to GONE takes no space
        // in this pass.
        updateDividers();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
