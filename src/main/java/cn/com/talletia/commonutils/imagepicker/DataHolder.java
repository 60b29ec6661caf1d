package cn.com.talletia.commonutils.imagepicker;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands large data (such as a folder's image list) from one screen to the next without putting it
 * in an Intent. A value is taken out once.
 */
public enum DataHolder {
    INSTANCE;

    private final Map<String, Object> data = new HashMap<>();

    public synchronized void save(String id, Object object) {
        data.put(id, object);
    }

    public synchronized Object retrieve(String id) {
        return data.remove(id);
    }
}
