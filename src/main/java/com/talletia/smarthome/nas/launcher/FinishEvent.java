/*
 * Holds a single mutable reason string, set at construction and readable or replaceable through
 * its accessors.
 */
package com.talletia.smarthome.nas.launcher;

/**
 * rn open app
 */

public class FinishEvent {

    public String reason;

    public FinishEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
