package com.welvitor.homecare.smartcamera.bussiness;

/**
 * EventBus event: the device list should redraw the card of this device.
 */
public class RefreshDeviceRecycleViewMessage {
    public final String oid;

    public RefreshDeviceRecycleViewMessage(String oid) {
        this.oid = oid;
    }
}
