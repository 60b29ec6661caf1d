/*
 * Labels a task with its type, user, device and NAS account in public fields that anyone can
 * change.
 */
package com.talletia.smarthome.nas.task;

public class TaskTag {
    public String taskType;
    public String userId;
    public String deviceId;
    public String nasAccountId;

    /**
     * Stores each argument unchanged, including nulls, without checks.
     */
    public TaskTag(String taskType,String userId,String deviceId,String nasAccountId){
        this.taskType = taskType;
        this.userId = userId;
        this.deviceId = deviceId;
        this.nasAccountId = nasAccountId;
    }
}
