/*
 * Reports one transfer's progress by id: success flag, total, remaining, transferred size and
 * speed.
 */
package com.talletia.smarthome.nas.samba;

public interface TransferCallback {
    public void onProcess(String id, boolean success, long total, long remain, long transferredSize, long speed);
}
