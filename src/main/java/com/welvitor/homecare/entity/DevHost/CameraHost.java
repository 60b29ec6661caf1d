package com.welvitor.homecare.entity.DevHost;

/**
 * A camera card: polled like any SCP device (capability, host info).
 */
public class CameraHost extends ScpHost {
}
