package lib.zte.homecare.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A process-wide key-value table that callers put values into and read back.
 */
public class CommandConstants {
    private static final Map<String, Object> map = new HashMap<>();

    public static synchronized void putkey(String key, Object value) {
        map.put(key, value);
    }

    public static Map<String, Object> getMap() {
        return map;
    }
}
