/*
 * Holds a mutable pair of strings, a key and a value, set in the constructor and replaceable
 * through setters.
 */
package com.talletia.smarthome.nas.event;

/**
 * rn to android
 */

public class NasEvent {

    public String key;

    public String value;

    public NasEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // The key is labelled "k_ey" in this text, so anything matching the output must use that
        // spelling.
        return "NasEvent{" +
            "k_ey='" + key + '\'' +
            ", value='" + value + '\'' +
            '}';
    }
}
