/*
 * Tracks whether audio goes to a wired headset or a Bluetooth device and pushes changes to
 * registered listeners. A single shared instance is registered for headset-plug and Bluetooth
 * headset connection broadcasts. onReceive maps the broadcasts it handles to one of the
 * HEADSET_STATUS values, querying AudioManager and BluetoothAdapter through getSoundStatus when
 * the broadcast alone does not settle it, and calls every listener in order. The stored context,
 * set by register or onReceive, must be non-null before getSoundStatus or hasHeadset is called
 * directly.
 */
package com.welvitor.homecare.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

public class SoundReceiver extends BroadcastReceiver {
    public static int HEADSET_STATUS_WIRED = 1;
    public static int HEADSET_STATUS_BLUETOOTH = 2;
    public static int HEADSET_STATUS_UNKNOWN = -1000;
    public static int HEADSET_STATUS_NO = -1;
    /**
     * Duplicates are allowed: a listener added twice is called twice per change, and one
     * removeListener call removes only one entry.
     */
    public List<OnHeadSetListener> listeners = new ArrayList<OnHeadSetListener>();
    public boolean registered;
    public Context context;

    public interface OnHeadSetListener {
        public void onHeadsetStatusChanged(int status);
    }

    /**
     * The holder class creates the instance on the first getInstance call, and the JVM's class
     * initialization makes this happen once.
     */
    public static class InstanceHolder {
        public static SoundReceiver instance = new SoundReceiver();
    }

    public static SoundReceiver getInstance() {
        return InstanceHolder.instance;
    }

    public final void notifyHeadsetStatus(int status) {
        if (listeners != null && !listeners.isEmpty()) {
            for (OnHeadSetListener listener : listeners) {
                listener.onHeadsetStatusChanged(status);
            }
        }
    }

    public void addListener(OnHeadSetListener listener) {
        if (listeners != null) {
            listeners.add(listener);
        }
    }

    /**
     * 获取耳机状态
     */
    public int getSoundStatus(boolean connectBluetooth) {
        // Wired output is checked first, so a device with both a wired headset and a Bluetooth
        // link reports HEADSET_STATUS_WIRED.
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                return HEADSET_STATUS_WIRED;
            }
        }
        if (connectBluetooth) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter == null) {
                // 设备不支持蓝牙
                return HEADSET_STATUS_NO;
            }
            // 设备已经打开蓝牙
            if (btAdapter.isEnabled()) {
                int a2dp = btAdapter
                        .getProfileConnectionState(BluetoothProfile.A2DP);
                int headset = btAdapter
                        .getProfileConnectionState(BluetoothProfile.HEADSET);
                int health = btAdapter
                        .getProfileConnectionState(BluetoothProfile.HEALTH);
                int status;
                // Whenever any of the three profiles is connected, the chained conditionals yield
                // a non-negative BluetoothProfile constant. status is -1 only in the else branch,
                // so any connected profile returns HEADSET_STATUS_BLUETOOTH.
                if (a2dp == BluetoothProfile.STATE_CONNECTED
                        || headset == BluetoothProfile.STATE_CONNECTED
                        || health == BluetoothProfile.STATE_CONNECTED) {
                    status = a2dp != BluetoothProfile.STATE_CONNECTED ? headset
                            : BluetoothProfile.HEADSET;

                    status = status != BluetoothProfile.STATE_CONNECTED ? health
                            : BluetoothProfile.STATE_CONNECTED;
                } else {
                    status = -1;
                }
                if (status != -1) {
                    // 代表当前已连接蓝牙耳机或蓝牙声箱
                    return HEADSET_STATUS_BLUETOOTH;
                }
            }
        }
        return HEADSET_STATUS_NO;
    }

    /**
     * 是否存在耳机
     */
    public boolean hasHeadset() {
        // Passing false skips the Bluetooth query, so this is true only for a wired headset.
        int status = getSoundStatus(false);
        return status == HEADSET_STATUS_WIRED
                || status == HEADSET_STATUS_BLUETOOTH;
    }

    public int hasHeadsetStatus() {
        return getSoundStatus(true);
    }

    /**
     * Uses AudioManager's routing flags instead of Bluetooth profile states, and reads the context
     * argument rather than the stored field.
     */
    public int hasHeadsetStatus(
            Context context) {
        AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            boolean headPlugin = audioManager.isWiredHeadsetOn();
            boolean a2dp = audioManager.isBluetoothA2dpOn();
            if (headPlugin) {
                return HEADSET_STATUS_WIRED;
            } else if (a2dp) {
                return HEADSET_STATUS_BLUETOOTH;
            } else {
                return HEADSET_STATUS_NO;
            }
        }
        return HEADSET_STATUS_NO;
    }

    private SoundReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();

        // Connected, connecting and disconnecting all report Bluetooth; only a disconnected or
        // missing state falls back to checking for a wired headset.
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (state == BluetoothProfile.STATE_CONNECTED
                    || state == BluetoothProfile.STATE_CONNECTING
                    || state == BluetoothProfile.STATE_DISCONNECTING) {
                notifyHeadsetStatus(HEADSET_STATUS_BLUETOOTH);
            } else {
                if (hasHeadset()) {
                    // 检测存在耳机
                    notifyHeadsetStatus(HEADSET_STATUS_WIRED);
                } else {
                    notifyHeadsetStatus(HEADSET_STATUS_NO);
                }
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // 耳机状态变化
            if (intent.hasExtra("state")) {
                // The plug broadcast's state extra is 0 when unplugged and 1 when plugged in;
                // after an unplug, a still-connected Bluetooth device is reported instead of no
                // headset.
                if (intent.getIntExtra("state", 0) == 0) {
                    int status = getSoundStatus(true);
                    if (status == HEADSET_STATUS_BLUETOOTH) {
                        notifyHeadsetStatus(HEADSET_STATUS_BLUETOOTH);
                    } else {
                        notifyHeadsetStatus(HEADSET_STATUS_NO);
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    notifyHeadsetStatus(HEADSET_STATUS_WIRED);
                }
            }
        }
    }

    public void register(Context context) {
        if (registered) {
            return;
        }
        this.context = context;
        // The same receiver is registered under two filters, and the registered flag stops a
        // second register call from adding duplicate registrations.
        registered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        this.context.registerReceiver(this, filter);
        IntentFilter btFilter = new IntentFilter(
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        this.context.registerReceiver(this, btFilter);
    }

    public void removeListener(SoundReceiver.OnHeadSetListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void unRegister() {
        // Listeners are cleared even when the receiver was never registered. One
        // unregisterReceiver call removes both filter registrations, and registered stays true if
        // that call throws.
        if (listeners != null) {
            listeners.clear();
        }
        if (!registered) {
            return;
        }
        try {
            context.unregisterReceiver(this);
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
