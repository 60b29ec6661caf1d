/*
 * Hears a decoded code with its frame size, then that the scan task ended.
 */
package org.reactnative.camera.tasks;

import com.google.zxing.Result;

public interface BarCodeScannerAsyncTaskDelegate {

    void onBarCodeRead(Result barCode, int width, int height);

    void onBarCodeScanningTaskCompleted();
}
