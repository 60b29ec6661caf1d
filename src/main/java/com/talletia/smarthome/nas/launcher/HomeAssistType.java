/*
 * Holds two fixed string identifiers for the HomeAssist entry points.
 */
package com.talletia.smarthome.nas.launcher;

/**
 * HomeAssist 进入
 */
public final class HomeAssistType {
    public static final String AI_QA = "ai_qa";
    public static final String HOME_CALENDAR = "home_calendar";
}
