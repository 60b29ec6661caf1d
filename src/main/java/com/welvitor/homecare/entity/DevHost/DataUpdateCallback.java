package com.welvitor.homecare.entity.DevHost;

/**
 * Told when a device card's data changed; true when the refresh cycle has ended.
 */
public interface DataUpdateCallback {
    void onDetailUpdate1(boolean isFinish);
}
