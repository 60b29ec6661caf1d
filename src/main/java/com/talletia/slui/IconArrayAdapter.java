/*
 * Each row is the TextView that ArrayAdapter inflates from my_dialog_list_item. It shows the scan
 * result's SSID as text and a Wi-Fi icon on its left whose drawable level is the signal level.
 */
package com.talletia.slui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * List rows for the Wi-Fi networks of a scan: the network name with an icon for its signal level.
 */
public class IconArrayAdapter extends ArrayAdapter<ScanResult> {

  public static final int SIGNAL_LEVELS = 4;

  public IconArrayAdapter(Context context, List<ScanResult> scanResults) {
    super(context, R.layout.my_dialog_list_item, scanResults);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The layout's root must be a TextView, or this cast fails.
    TextView row = (TextView) super.getView(position, convertView, parent);
    ScanResult result = getItem(position);
    row.setText(result.SSID);
    // mutate gives this row its own drawable state, so setting the level does not change the icons
    // of other rows.
    Drawable icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_level).mutate();
    // calculateSignalLevel maps the RSSI to a value from 0 to SIGNAL_LEVELS - 1, which here means
    // 0 to 3.
    icon.setLevel(WifiManager.calculateSignalLevel(result.level, SIGNAL_LEVELS));
    row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    return row;
  }
}
