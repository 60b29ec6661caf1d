/*
 * Integer codes for NASBaseTask.status; a new task's int field starts at 0, WAIT.
 */
package com.talletia.smarthome.nas.task;

public class TaskStatus {
    public static final int WAIT = 0;
    public static final int DOING = 1;
    public static final int PAUSED_BY_USER = 2;
    public static final int PAUSED_BY_MANAGER = 3;
    public static final int FINISHED = 4;
}
