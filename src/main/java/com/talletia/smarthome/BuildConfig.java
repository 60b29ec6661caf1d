package com.talletia.smarthome;

/**
 * Generated build constants of the app module (debug build).
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
