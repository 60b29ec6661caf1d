/*
 * Receives the identity of a task when NASBaseTask.finish ends it.
 */
package com.talletia.smarthome.nas.task;

public interface TaskCallback {
    void onTaskFinish(String taskType, String userId, String deviceId, String nasAccountId);//重要，不结束无法新建任务
}
