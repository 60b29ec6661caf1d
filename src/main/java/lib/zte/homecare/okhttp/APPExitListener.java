/*
 * Callback the crash handler calls after saving a crash report, when one is registered.
 */
package lib.zte.homecare.okhttp;

public interface APPExitListener {
    void onExit();
}
