/*
 * Wraps a ListView in a PopupWindow: the caller's adapter fills the list, and row clicks go on to
 * the one listener set by setOnItemClickListener. The window is focusable and outside-touchable
 * with an opaque white background, so a touch outside it dismisses it. setMargin sizes its height
 * from the screen, and setSelection scrolls the list.
 */
package cn.com.talletia.commonutils.imagepicker.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * The list of image folders that rises above the picker's footer.
 */
public class FolderPopUpWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    /**
     * A listener type of its own with the same arguments as AdapterView's, so callers need not
     * implement AdapterView.OnItemClickListener.
     */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> adapterView, View view, int position, long id);
    }

    private final ListView listView;
    private OnItemClickListener onItemClickListener;

    public FolderPopUpWindow(Context context, BaseAdapter adapter) {
        super(context);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /** Keeps the list clear of the footer below it: the bottom margin in pixels. */
    public void setMargin(int bottomMargin) {
        int screenHeight = listView.getResources().getDisplayMetrics().heightPixels;
        // The height is five eighths of the screen above the footer. With a 1920px screen and a
        // 160px margin, (1920 - 160) * 5 / 8 = 1100px. A margin taller than the screen gives 0.
        setHeight(Math.max(screenHeight - bottomMargin, 0) * 5 / 8);
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks made before a listener is set are dropped.
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }
}
