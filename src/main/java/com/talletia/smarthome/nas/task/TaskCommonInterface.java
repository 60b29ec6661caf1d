/*
 * Operations a task accepts from outside: delete, pause or resume the listed files (or all of
 * them), and quit the whole task; each reports a boolean.
 */
package com.talletia.smarthome.nas.task;

import com.talletia.smarthome.nas.entity.TransferData;

import java.util.List;

public interface TaskCommonInterface {
    boolean deleteFiles(String taskType, String userId, String deviceId, List<TransferData> files, boolean allFiles);
    boolean pauseFiles(String taskType, String userId, String deviceId, List<TransferData> files, boolean allFiles);
    boolean resumeFiles(String taskType, String userId, String deviceId, String gwName, String gwId, List<TransferData> files, boolean allFiles);
    boolean quit();
}
