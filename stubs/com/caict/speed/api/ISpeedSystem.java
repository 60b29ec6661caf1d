/*
 * Stand-in for the network-test SDK's public contract (the SDK is not served). Written from its
 * one implementation, app.speed.task.SpeedSystemImpl.
 */
package com.caict.speed.api;

import android.view.SurfaceView;

public interface ISpeedSystem {
    boolean init(String token, SpeedTaskListener listener);

    void uninit();

    int do_task(String params, SurfaceView videoSurfaceView);

    void cancel_task();

    int getStatus();

    String getSettings();

    String get_history();

    void clear_history();

    void clear_specific_history(String testinfo);

    void upload_log();

    void setLocation(SpeedLocation location);

    void setRouteInfo(String deviceMac, String deviceSerial);
}
