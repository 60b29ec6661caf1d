/*
 * Restyles each row of the androidx preference adapter after the standard bind. Category rows get
 * their dividers adjusted. Other rows get an icon-frame width, a minimum height and padding
 * derived from the icon, text lines and indicator. onBindViewHolder runs the superclass bind,
 * restores the row's id, then calls adjustItemLayout, which asks hasSecondLine whether the row
 * needs the two-line height. The only adapter state used is iconWidth, set through setIconSize.
 */
package com.talletia.mifavor.androidx.preference;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import com.talletia.extres.R;

public class PreferenceGroupAdapter extends androidx.preference.PreferenceGroupAdapter {
    public static final String ADAPTER_TAG = "PreferenceGroupAdapter";
    public static final boolean DEBUG = false;
    /**
     * When positive, used as the icon-frame width as is, with no margin subtracted; zero keeps the
     * width derived from dimension resources.
     */
    public int iconWidth;
    public int iconHeight;

    public void setIconSize(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
    }

    public PreferenceGroupAdapter(PreferenceGroup preferenceGroup) {
        super(preferenceGroup);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder, int position) {
        // The id is read before the superclass bind and written back after it, so the check
        // against common_preference_layout in adjustItemLayout sees the id the row had before
        // binding.
        int id = holder.itemView.getId();
        super.onBindViewHolder(holder, position);
        holder.itemView.setId(id);
        // A failure while adjusting, such as the icon frame not having LinearLayout params, is
        // logged and swallowed, so the row stays bound with its standard layout.
        try {
            adjustItemLayout(holder, position);
        } catch (Exception e) {
            Log.e(ADAPTER_TAG, "custom error, e = ", e);
        }
    }

    public final void adjustItemLayout(PreferenceViewHolder holder, int position) {
        ImageView imageView = (ImageView) holder.findViewById(android.R.id.icon);
        Resources resources = holder.itemView.getContext().getResources();
        int marginStart = resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        if (getItem(position) instanceof PreferenceCategory) {
            View dividerView = holder.findViewById(R.id.title_bottom_divider);
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }

            View group_divider = holder.findViewById(R.id.group_divider);
            if (group_divider != null) {
                // The group divider is hidden only for a category at adapter position 0 and shown
                // for every later category.
                if (position == 0) {
                    group_divider.setVisibility(View.GONE);

                } else {
                    group_divider.setVisibility(View.VISIBLE);
                }
            }
        } else {

            boolean isHadIcon = false;
            // Stays 0 when there is no visible icon with a drawable, which leaves the icon frame
            // at WRAP_CONTENT below; a computed value of zero or less does the same.
            int paddingStart = 0;
            if (imageView != null && imageView.getVisibility() != View.GONE && imageView.getDrawable() != null) {

                paddingStart = resources.getDimensionPixelSize(R.dimen.mfvc_list_avatar_txt_left_padding);
                int minWidth = imageView.getDrawable().getMinimumWidth();
                // For example, with an avatar padding of 72px and a margin of 16px the threshold
                // is 40px, and the icon counts only if both its drawable's minimum width and the
                // ImageView's max width reach it.
                int noMarginStartWidth = paddingStart - marginStart * 2;

                //判断是否是矩形图片
                isHadIcon = (minWidth >= noMarginStartWidth) & (imageView.getMaxWidth() >= noMarginStartWidth);

                // Binds as iconWidth > 0 ? iconWidth : (chosen padding - marginStart); with the
                // numbers above a qualifying icon gives 72 - 16 = 56px, while a smaller one uses
                // the icon-text padding minus 16.
                paddingStart = iconWidth > 0 ? iconWidth : (isHadIcon ? paddingStart : resources.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding)) - marginStart;
            }

            View icon_frame = holder.findViewById(android.R.id.icon_frame);
            if (icon_frame != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon_frame.getLayoutParams();
                lp.width = paddingStart > 0? paddingStart : LinearLayout.LayoutParams.WRAP_CONTENT;
                icon_frame.setLayoutParams(lp);
            }

            // Minimum height is set only on rows whose root has this id: the two-line height wins,
            // then the avatar height for a qualifying icon, else the one-line height.
            if (holder.itemView.getId() == R.id.common_preference_layout) {

                int heightId = R.dimen.mfvc_1line_list_height;
                View status = holder.findViewById(R.id.status);
                View summary = holder.findViewById(android.R.id.summary);
                View title = holder.findViewById(android.R.id.title);
                if (hasSecondLine(title, summary, status)) {
                    heightId = R.dimen.mfvc_2line_list_height;
                } else if (isHadIcon) {
                    heightId = R.dimen.mfvc_1line_list_with_avatar_height;
                }
                holder.itemView.setMinimumHeight(holder.itemView.getContext().getResources().getDimensionPixelSize(heightId));
            }

            View indicator = holder.findViewById(R.id.indicator);
            // A visible indicator sets the row's start and end padding to the xlarge values and
            // zeroes its top and bottom padding.
            if (indicator != null && indicator.getVisibility() != View.GONE) {
                holder.itemView.setPaddingRelative(resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding),
                        0,
                        resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding_02),
                        0);
            }
        }
    }

    /**
     * Returns true only when a visible title comes with a visible summary or status. Both being
     * visible decides it directly; otherwise the visible one must also be found under the title's
     * RelativeLayout parent, and any other parent type counts as one line.
     */
    public final boolean hasSecondLine(View title, View summary, View status) {
        if (title == null || title.getVisibility() == View.GONE) {
            return false;
        }

        // Negated form of: summary and status both exist and are both GONE, which is a single
        // line.
        if (!(summary == null || summary.getVisibility() != View.GONE || status == null)
                && status.getVisibility() == View.GONE) {
            return false;
        }

        if ((summary != null && summary.getVisibility() != View.GONE)
                && status != null && status.getVisibility() != View.GONE) {
            return true;
        }
        ViewGroup viewGroup = (ViewGroup) title.getParent();
        if (!(viewGroup instanceof RelativeLayout)) {
            return false;
        }
        if (status != null && status.getVisibility() != View.GONE) {
            TextView statusView = (TextView) ((RelativeLayout) viewGroup).findViewById(R.id.status);
            if (statusView != null) {
                return true;
            }
        }
        if (summary != null && summary.getVisibility() != View.GONE) {
            TextView summaryView = (TextView) ((RelativeLayout) viewGroup).findViewById(android.R.id.summary);
            if (summaryView != null) {
                return true;
            }
        }

        return false;
    }
}
