package com.talletia.smarthome.ui.privacy;

/**
 * Answer of the splash privacy dialog: one of the two is called after each button.
 */
public interface PrivacyCallback {
    void onPrivacyOk();

    void onPrivacyDeny();
}
