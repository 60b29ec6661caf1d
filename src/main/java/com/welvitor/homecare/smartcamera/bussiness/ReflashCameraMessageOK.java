package com.welvitor.homecare.smartcamera.bussiness;

/**
 * EventBus event: the camera set up last has reported its data.
 */
public class ReflashCameraMessageOK {
}
