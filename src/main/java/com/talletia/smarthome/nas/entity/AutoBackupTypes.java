/*
 * Holds four fixed string values, one per auto-backup category: all, screenshots, camera and
 * video.
 */
package com.talletia.smarthome.nas.entity;

/**
 * Auto Backup Types
 */
public final class AutoBackupTypes {

    public static final String ALL = "All";
    public static final String SCREENSHOT = "Screenshots";
    public static final String CAMERA = "Camera";
    public static final String VIDEO = "Video";

}
