/*
 * Exposes one Android sensor to JS as a React Native module whose name comes from the constructor,
 * so one class can serve several sensor types. JS checks availability, sets the interval and log
 * level, then starts and stops updates. onSensorChanged throttles readings to the interval and
 * emits each one as a device event under the module's name. The listener is also removed when the
 * React instance is destroyed.
 */
package cn.com.talletia.rn.bridge.rnmodel.sl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * A device sensor for JS, named by the module name (SLIJKPackage registers the accelerometer as
 * "RNSensorsAccelerometer"). JS starts and stops the updates; each reading, at most one per update interval, goes to
 * JS as an event of the module's name with x, y, z and the reading's time in ms.
 */
public class RNSensor extends ReactContextBaseJavaModule implements SensorEventListener {
    /**
     * This one name serves as the module name, the event name and the log tag.
     */
    private final String name;
    private final SensorManager sensorManager;
    /**
     * This is null when there is no sensor service or the device lacks this type. Start, stop and
     * isAvailable all check it first.
     */
    private final Sensor sensor;
    private int intervalMs = 100;
    /**
     * Sensor-clock time in ns of the last reading sent. Starting at 0 lets the first reading
     * through.
     */
    private long lastReadingNs = 0;
    private int logLevel = 0;

    public RNSensor(ReactApplicationContext reactContext, String name, int sensorType) {
        super(reactContext);
        this.name = name;
        this.sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(sensorType);
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @ReactMethod
    public void isAvailable(Promise promise) {
        if (sensor == null) {
            promise.reject("RNSensors", name + " is not available");
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void setUpdateInterval(int newInterval) {
        // The throttle uses the new value at once, but the sampling period changes only at the
        // next startUpdates.
        intervalMs = newInterval;
    }

    @ReactMethod
    public void setLogLevel(int newLevel) {
        logLevel = newLevel;
    }

    @ReactMethod
    public void startUpdates() {
        if (sensor != null) {
            // The sampling period is given in microseconds, so 100 ms becomes 100000. The system
            // treats it only as a hint, which is why onSensorChanged throttles as well.
            sensorManager.registerListener(this, sensor, intervalMs * 1000);
        }
    }

    @ReactMethod
    public void stopUpdates() {
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The long multiplication avoids int overflow. For example, a 100 ms interval is
        // 100,000,000 ns, so a reading 40 ms after the last one sent is dropped.
        if (event.timestamp - lastReadingNs < intervalMs * 1000000L) {
            return;
        }
        lastReadingNs = event.timestamp;
        WritableMap map = Arguments.createMap();
        map.putDouble("x", event.values[0]);
        map.putDouble("y", event.values[1]);
        map.putDouble("z", event.values[2]);
        // Converts the reading's nanosecond timestamp to wall-clock ms by adding its age to the
        // current time. For example, a reading 5 ms old gives now − 5.0.
        map.putDouble("timestamp",
                System.currentTimeMillis() + (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1000000.0);
        if (logLevel > 0) {
            Log.d(name, "reading " + map);
        }
        // Readings that arrive while no React instance is active are dropped instead of being
        // emitted.
        if (getReactApplicationContext().hasActiveReactInstance()) {
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, map);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Unregistering stops sensor callbacks into a destroyed bridge.
        super.onCatalystInstanceDestroy();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
}
