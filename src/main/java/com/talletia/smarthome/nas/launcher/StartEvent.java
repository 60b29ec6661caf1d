/*
 * Pairs a top-level entry string with a second-level entry string; both are set at construction
 * and can be read or replaced through accessors, with no checks on either value.
 */
package com.talletia.smarthome.nas.launcher;

/**
 * rn open app
 */

public class StartEvent {

    // 一级进入
    public String mainStart;

    // 二级进入
    public String subStart;

    public StartEvent(String mainStart, String subStart) {
        this.mainStart = mainStart;
        this.subStart = subStart;
    }

    public String getMainStart() {
        return mainStart;
    }

    public String getSubStart() {
        return subStart;
    }

    public void setMainStart(String mainStart) {
        this.mainStart = mainStart;
    }

    public void setSubStart(String subStart) {
        this.subStart = subStart;
    }
}
