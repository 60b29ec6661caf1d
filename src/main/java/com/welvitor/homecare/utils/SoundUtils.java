/*
 * Switches Android call audio between normal, earpiece, speaker and Bluetooth SCO by setting the
 * AudioManager mode, speakerphone and SCO flags in fixed orders. Every non-Bluetooth mode turns
 * SCO routing off and stops the SCO link. The Bluetooth path goes through openSco, which starts
 * SCO and registers a receiver for SCO state updates; the receiver retries the start and
 * unregisters itself. The two static fields are the only state, and they are shared by every
 * openSco call and every receiver still registered, so a new call resets the count that a
 * still-live receiver reads.
 */
package com.welvitor.homecare.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public class SoundUtils {

    /**
     * Cleared by each openSco call. The receiver sets it once SCO audio reports connected.
     */
    public static boolean scoConnected;
    /**
     * Counts the retries of the latest openSco call, which resets it. Only the receiver advances it.
     */
    public static int retryCount;

    // 设置音频输出为普通状态
    public static void changeToNormal(AudioManager audioManager) {
        // SCO routing is switched off and the link stopped before the speaker and mode are reset,
        // so MODE_NORMAL is entered with no Bluetooth or loudspeaker route left over.
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    // 设置音频输出为听筒模式
    public static void changeToReceiver(AudioManager audioManager) {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    // 设置音频输出为外放模式
    public static void changeToSpeaker(AudioManager audioManager) { //外放
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(true);
    }

    // 设置音频输出为耳机模式
    public static void changeToHeadset(Context context, AudioManager audioManager, boolean connected) {
        if (connected) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            openSco(context, audioManager);
        }
    }

    // 设置音频输出为外放模式
    public static void myChangeToSpeaker(AudioManager audioManager, boolean voip) {
        if (voip) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        audioManager.setSpeakerphoneOn(true);
    }

    // 设置音频输出为耳机模式
    public static void myChangeToHeadset(Context context, AudioManager audioManager, boolean connected, boolean voip) {
        if (connected) {
            if (voip) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        } else {
            if (voip) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            audioManager.setSpeakerphoneOn(false);
            openSco(context, audioManager);
        }
    }

    public static void openSco(Context context, final AudioManager audioManager) {
        // When off-call SCO is unavailable it returns before touching the static fields, so they
        // keep the values from an earlier call.
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            return;
        }
        // A new session starts unconnected, with its own retries.
        scoConnected = false;
        retryCount = 0;
        // Stopping first means a session that is already running restarts from a stopped state
        // before the new start.
        audioManager.stopBluetoothSco();
        audioManager.startBluetoothSco();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields -1, which is handled as not connected and so uses up a
                // retry.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // SCO is marked as the route only after the link reports connected, and the
                    // receiver then unregisters, so later state updates no longer reach it.
                    audioManager.setBluetoothScoOn(true);
                    scoConnected = true;
                    context.unregisterReceiver(this);
                } else {
                    // 尚未连接时，间隔 1 秒重试 startBluetoothSco，超过次数后注销
                    if (!scoConnected) {
                        // Retries run while the count is 0 to 4, so at most 5 extra starts, each
                        // posted 1 s later on the main looper, which is not blocked meanwhile. The
                        // next non-connected update unregisters.
                        if (retryCount < 5) {
                            // The method reference is bound to the same AudioManager, so each
                            // delayed retry acts on the manager passed to openSco.
                            new Handler(Looper.getMainLooper()).postDelayed(audioManager::startBluetoothSco, 1000);
                        } else {
                            context.unregisterReceiver(this);
                        }
                        retryCount++;
                    }
                }
            }
        };
        // The receiver is registered after startBluetoothSco and stays on the given context until
        // it unregisters itself on connect or after the retries run out.
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }
}
