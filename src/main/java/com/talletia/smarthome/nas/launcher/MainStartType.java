/*
 * Holds four fixed string identifiers for top-level entries: homeStorage, homeAssist, netManager
 * and homeGard.
 */
package com.talletia.smarthome.nas.launcher;

/**
 * 一级进入
 */
public final class MainStartType {
    public static final String HOME_STORAGE = "homeStorage";
    public static final String HOME_ASSIST = "homeAssist";
    public static final String NET_MANAGER = "netManager";
    public static final String HOME_GARD = "homeGard";
}
