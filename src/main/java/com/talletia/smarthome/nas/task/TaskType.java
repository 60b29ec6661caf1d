/*
 * Holds three string constants naming task kinds, with mixed letter case in their values.
 */
package com.talletia.smarthome.nas.task;

public class TaskType {
    public static final String AUTO_BACKUP = "autoBackup";
    public static final String UPLOAD = "upLoad";
    public static final String DOWNLOAD = "Download";
}
