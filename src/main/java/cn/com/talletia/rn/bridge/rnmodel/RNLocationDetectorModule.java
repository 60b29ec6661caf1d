/*
 * Exposes device location to JavaScript as a React Native native module. startListener registers
 * two static listeners with the system LocationManager. Each listener files an incoming fix by its
 * provider name into static fields, along with the wall-clock time it arrived. getLocation reads
 * those fields back and returns a fix only if it arrived less than 5 seconds before the call. The
 * cache and listeners are static, so every instance shares them. stopListener unregisters both
 * listeners but keeps the cached fixes; isMockLocation reads last-known fixes from the system
 * directly, getCountryCode reverse-geocodes on a background thread, and isLocationEnabled reads
 * the system location switch.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.tencent.mars.xlog.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class RNLocationDetectorModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNLocationDetector";
    /**
     * Used for permission checks, system-service lookups and the Geocoder.
     */
    private final ReactApplicationContext mReactContext;
    /**
     * Set by the constructor, and stays null if that lookup threw. startListener, stopListener and
     * isMockLocation retry the lookup when it is null; isLocationEnabled on API 28+ reports false
     * instead.
     */
    private LocationManager mLocationManager;
    /**
     * Keys of the maps resolved to JavaScript. The systemTime entry carries the local receipt time
     * of a fix, not the fix's own timestamp.
     */
    private static final String KEY_SYSTEM_TIME = "systemTime";
    private static final String KEY_START_LISTENER_SUCCESS = "startListenerSuccess";
    private static final String KEY_STOP_LISTENER_SUCCESS = "stopListenerSuccess";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ACCURACY = "accuracy";
    private static final String KEY_TIME = "time";
    private static final String KEY_ALTITUDE = "altitude";
    private static final String KEY_MAX_NUM_AGE = "maxNumAge";
    private static final String KEY_SPEED = "speed";
    private static final String KEY_IS_FROM_MOCK_PROVIDER = "isFromMockProvider";
    private static final String KEY_IS_MOCK_LOCATION = "isMockLocation";
    private static final String KEY_IS_MOCK_OPEN_UNDER_LOLLIPOP_MR1 = "isMockOpen";
    /**
     * Static, so enableLog changes it for every instance and both listeners at once. It only gates
     * the verbose logging.
     */
    private static Boolean sDebug = true;
    //对于来回切换基站的情况，这两处的时间差很短，以防万一限制为5秒
    private static Location sGpsLocation;
    /**
     * Wall-clock millis at which a listener last stored sGpsLocation; it stays 0 until the first
     * live GPS fix. getLocation compares it with the current time to decide whether the cached fix
     * is fresh.
     */
    private static long sGetGpsLocationTime = 0L;
    //对于来回切换基站的情况，这两处的时间差很短，以防万一限制为5秒
    private static Location sNetWorkLocation;
    private static long sGetNetWorkLocationTime = 0L;
    /**
     * Routes each fix by the provider named in the Location, not by the request that delivered it,
     * so its logic is identical to sNetWorkListener. A fix whose provider is neither GPS nor
     * network is dropped.
     */
    private static LocationListener sGpsListener = new LocationListener() {//GPS监听器
        @Override
        public void onLocationChanged(Location location) {
            if (sDebug)
                Log.d(TAG, "GpsListener, onLocationChanged, location = " + location);
            if (location != null) {
                if (GPS_PROVIDER.equals(location.getProvider())) {
                    sGpsLocation = location;
                    sGetGpsLocationTime = SystemClock.currentTimeMillis();
                } else if (NETWORK_PROVIDER.equals(location.getProvider())) {
                    sNetWorkLocation = location;
                    sGetNetWorkLocationTime = SystemClock.currentTimeMillis();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, "GpsListener, onProviderEnabled, provider = " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, "GpsListener, onProviderDisabled, provider = " + provider);
        }
    };
    /**
     * Registered for the network provider with a 0 ms minimum interval, so it may store fixes as
     * often as the system delivers them.
     */
    private static LocationListener sNetWorkListener = new LocationListener() {//NetWork监听器
        @SuppressLint("MissingPermission")
        @Override
        public void onLocationChanged(Location location) {
            if (sDebug)
                Log.d(TAG, "NetWorkListener, onLocationChanged, location = " + location);
            if (location != null) {
                if (GPS_PROVIDER.equals(location.getProvider())) {
                    sGpsLocation = location;
                    sGetGpsLocationTime = SystemClock.currentTimeMillis();
                } else if (NETWORK_PROVIDER.equals(location.getProvider())) {
                    sNetWorkLocation = location;
                    sGetNetWorkLocationTime = SystemClock.currentTimeMillis();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.v(TAG, "NetWorkListener, onProviderEnabled, provider = " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.v(TAG, "NetWorkListener, onProviderDisabled, provider = " + provider);
        }
    };

    /**
     * Resolves the location manager right away; a failure there is only logged, so construction
     * still succeeds.
     */
    public RNLocationDetectorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        initLocationManager(mReactContext);
    }

    @Override
    public String getName() {
        // Also serves as the name JavaScript uses to reach this module.
        return TAG;
    }

    /**
     * Logs the currently enabled providers for diagnosis. If getSystemService succeeded but
     * getProviders threw, mLocationManager is still set.
     */
    private void initLocationManager(Context context) {
        try {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providerList = mLocationManager.getProviders(true);
            Log.d(TAG, "initLocationManager, providerList = " + providerList);
        } catch (Exception e) {
            Log.i(TAG, "initLocationManager, exception.", e);
        }
    }
    /**
     * 获取坐标所在国家的代码
     */
    @ReactMethod
    public void getCountryCode(double latitude, double longitude,Promise promise) {
        // Rejects at once when the device has no geocoding backend, without starting a thread.
        if (!Geocoder.isPresent()) {
            promise.reject("GEOCODER_NOT_AVAILABLE", "Geocoder service is not available on this device.");
            return;
        }

        // getFromLocation blocks on I/O, so it runs on a new thread; the promise is settled from
        // that thread.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(mReactContext, Locale.getDefault());
                // Requests at most one address; only the first is used.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    promise.reject("NO_COUNTRY_FOUND", "No country code found for the given coordinates.");
                    return;
                }

                Log.i(TAG, "getCountryCode = " + addresses.get(0).getCountryCode());
                // Resolves with null if the matched address carries no country code.
                promise.resolve(addresses.get(0).getCountryCode());
            } catch (IOException e) {
                promise.reject("NETWORK_ERROR", "Failed to retrieve country code due to network issues.");
            } catch (Exception e) {
                promise.reject("UNKNOWN_ERROR", "An unknown error occurred.");
            }
        }).start();

    }

    @ReactMethod
    public void getLocation(String provider, Promise promise) {
        // Never rejects. The result holds at most one entry, keyed "gps" or "network", with the
        // fix fields. It is empty when the provider is empty or unknown, permission is missing,
        // nothing is cached, or the cached fix is stale.
        Log.i(TAG, "getLocation, provider = " + provider);
        WritableMap map = Arguments.createMap();
        WritableMap innerMap = Arguments.createMap();
        try {
            if (!TextUtils.isEmpty(provider)) {
                // Either the fine or the coarse permission is enough to read the cache.
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    if (sDebug) {
                        Log.d(TAG, "getLocation, sGpsLocation = " + sGpsLocation);
                        Log.d(TAG, "getLocation, sNetWorkLocation = " + sNetWorkLocation);
                    }
                    // Freshness is measured from receipt, not from the fix's own time. For
                    // example, a fix stored at 100000 ms is returned at 104500 ms (4500 < 5000)
                    // but not at 105000 ms. Math.abs also accepts a wall clock that has moved
                    // backwards.
                    if (GPS_PROVIDER.equals(provider) && (sGpsLocation != null)
                            && (Math.abs(SystemClock.currentTimeMillis() - sGetGpsLocationTime) < 5 * 1000)) {
                        innerMap.putDouble(KEY_LATITUDE, sGpsLocation.getLatitude());
                        innerMap.putDouble(KEY_LONGITUDE, sGpsLocation.getLongitude());
                        innerMap.putDouble(KEY_ACCURACY, sGpsLocation.getAccuracy());
                        innerMap.putDouble(KEY_ALTITUDE, sGpsLocation.getAltitude());
                        innerMap.putDouble(KEY_SPEED, sGpsLocation.getSpeed());
                        // Millisecond times go in as doubles because WritableMap has no long
                        // setter; values below 2^53 convert exactly.
                        innerMap.putDouble(KEY_TIME, sGpsLocation.getTime());
                        innerMap.putDouble(KEY_SYSTEM_TIME, sGetGpsLocationTime);
                        innerMap.putBoolean(KEY_IS_FROM_MOCK_PROVIDER, sGpsLocation.isFromMockProvider());
                        map.putMap(GPS_PROVIDER, innerMap);
                    } else if (NETWORK_PROVIDER.equals(provider) && (sNetWorkLocation != null)
                            && (Math.abs(SystemClock.currentTimeMillis() - sGetNetWorkLocationTime) < 5 * 1000)) {
                        innerMap.putDouble(KEY_LATITUDE, sNetWorkLocation.getLatitude());
                        innerMap.putDouble(KEY_LONGITUDE, sNetWorkLocation.getLongitude());
                        innerMap.putDouble(KEY_ACCURACY, sNetWorkLocation.getAccuracy());
                        innerMap.putDouble(KEY_ALTITUDE, sNetWorkLocation.getAltitude());
                        innerMap.putDouble(KEY_SPEED, sNetWorkLocation.getSpeed());
                        innerMap.putDouble(KEY_TIME, sNetWorkLocation.getTime());
                        innerMap.putDouble(KEY_SYSTEM_TIME, sGetNetWorkLocationTime);
                        innerMap.putBoolean(KEY_IS_FROM_MOCK_PROVIDER, sNetWorkLocation.isFromMockProvider());
                        map.putMap(NETWORK_PROVIDER, innerMap);
                    }
                } else {
                    Log.i(TAG, "getLocation, no Location permission");
                }
            }
            Log.d(TAG, "getLocation, map = " + map);
            promise.resolve(map);
        } catch (Exception e) {
            Log.i(TAG, "getLocation, exception.", e);
            // Resolves rather than rejects on error. putMap runs last, so the map is normally
            // still empty at this point.
            promise.resolve(map);
        }
    }

    @ReactMethod
    @SuppressLint("ObsoleteSdkInt")
    public void isLocationEnabled(Promise promise) {
        // API 28+ asks LocationManager directly. Older releases read the LOCATION_MODE secure
        // setting, where any mode other than OFF counts as enabled and a missing setting counts as
        // disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if(mLocationManager!=null){
                boolean isEnabled = mLocationManager.isLocationEnabled();
                promise.resolve(isEnabled);
            }else{
                promise.resolve(false);
            }
        } else {
            try {
                int locationMode = Settings.Secure.getInt(
                        mReactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                boolean isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
                promise.resolve(isEnabled);
            } catch (Settings.SettingNotFoundException e) {
                promise.resolve(false);
            }
        }
    }

    /**
     * 是否开启模拟定位
     *
     * @param promise
     */
    @ReactMethod
    public void isMockLocation(ReadableMap options, Promise promise) {
        // Always resolves a map with a single isMockLocation boolean, which is false on missing
        // permission, on no fresh fix, or on any exception.
        WritableMap map = Arguments.createMap();
        try {
            if (mReactContext != null) {
                boolean isMockLocation = false;
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    long gpsGetTime = 0;
                    if (mLocationManager == null) {
                        mLocationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
                    }
                    if (mLocationManager != null) {
                        // Freshness window in ms: 5000 by default, or options.maxNumAge when that
                        // key is present.
                        int age = 5000;
                        if (options!=null && options.hasKey(KEY_MAX_NUM_AGE)){
                            age = options.getInt(KEY_MAX_NUM_AGE);
                        }
                        Log.i(TAG, "isMockLocation, age = " + age);

                        // The GPS last-known fix is queried only where canUseGps allows it;
                        // otherwise only the network fix is considered.
                        @SuppressLint("MissingPermission") Location locationGps = canUseGps() ? mLocationManager.getLastKnownLocation(GPS_PROVIDER) : null;
                        if (sDebug)
                            Log.i(TAG, "isMockLocation, locationGps = " + locationGps);
                        // Freshness here uses the fix's own timestamp against the wall clock,
                        // unlike getLocation's receipt time.
                        if ((locationGps != null)
                                && (Math.abs(SystemClock.currentTimeMillis() - locationGps.getTime()) < age)) {
                            boolean isMockGps = locationGps.isFromMockProvider();
                            if (isMockGps) {
                                Log.i(TAG, "isMockLocation, isMockGps = " + isMockGps);
                            }
                            isMockLocation = isMockGps;
                            // Remembers the GPS fix time so the network fix can be compared
                            // against it below.
                            gpsGetTime = locationGps.getTime();
                        }

                        @SuppressLint("MissingPermission") Location locationNet = mLocationManager.getLastKnownLocation(NETWORK_PROVIDER);
                        if (sDebug)
                            Log.i(TAG, "isMockLocation, locationNet = " + locationNet);
                        if ((locationNet != null)
                                && (Math.abs(SystemClock.currentTimeMillis() - locationNet.getTime()) < age)) {
                            boolean isMockNet = locationNet.isFromMockProvider();
                            if (isMockNet) {
                                Log.i(TAG, "isMockLocation, isMockNet = " + isMockNet);
                            }
                            // The newer of the two fresh fixes decides the answer. With GPS time
                            // 1000 and network time 1200, the network flag wins; on equal times
                            // the GPS flag stays.
                            if (locationNet.getTime() > gpsGetTime) {
                                gpsGetTime = locationNet.getTime();
                                isMockLocation = isMockNet;
                            }
                        }
                    }
                } else {
                    isMockLocation = false;
                    Log.i(TAG, "isMockLocation, no Location permission");
                }
                map.putBoolean(KEY_IS_MOCK_LOCATION, isMockLocation);
                promise.resolve(map);

            } else {
                map.putBoolean(KEY_IS_MOCK_LOCATION, false);
                promise.resolve(map);
            }
        } catch (Exception e) {
            Log.i(TAG, "isMockLocation, exception.", e);
            map.putBoolean(KEY_IS_MOCK_LOCATION, false);
            promise.resolve(map);
        }
    }

    /**
     * Registers GPS updates at a minimum interval of 1000 ms and network updates at 0 ms, both
     * with 0 m minimum distance. GPS is used only where the permission held allows it (see
     * canUseGps). If the GPS request throws, for example when that provider is absent, the network
     * listener is never registered and success is false.
     */
    @ReactMethod
    public void startListener(Promise promise) {
        // Always resolves a map with startListenerSuccess; exceptions give false instead of a
        // rejection.
        WritableMap map = Arguments.createMap();
        try {
            boolean success = false;
            if (mReactContext != null) {
                if (mLocationManager == null) {
                    mLocationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
                }
                if (mLocationManager != null) {
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if (canUseGps()) {
                            mLocationManager.requestLocationUpdates(GPS_PROVIDER, 1000, 0, sGpsListener);
                        }
                        mLocationManager.requestLocationUpdates(NETWORK_PROVIDER, 0, 0, sNetWorkListener);
                        Log.d(TAG, "startListener, success");
                        success = true;
                        // Seeds an empty cache with the system's last-known fixes without touching
                        // the receipt times. getLocation therefore still returns a seeded fix only
                        // if a listener stored a fix within the last 5 seconds.
                        if (sGpsLocation == null && canUseGps()) {
                            Log.d(TAG, "getLocation, get the nearest GPS location");
                            sGpsLocation = mLocationManager.getLastKnownLocation(GPS_PROVIDER);
                        }
                        if (sNetWorkLocation == null) {
                            Log.d(TAG, "getLocation, get the nearest Network location");
                            sNetWorkLocation = mLocationManager.getLastKnownLocation(NETWORK_PROVIDER);
                        }
                    } else {
                        success = false;
                        Log.d(TAG, "startListener, no Location permission");
                    }
                }
            }
            // Success means both update requests returned without throwing.
            map.putBoolean(KEY_START_LISTENER_SUCCESS, success);
            promise.resolve(map);
        } catch (Exception e) {
            Log.i(TAG, "startListener, exception.", e);
            map.putBoolean(KEY_START_LISTENER_SUCCESS, false);
            promise.resolve(map);
        }
    }


    @ReactMethod
    public void stopListener(Promise promise) {
        WritableMap map = Arguments.createMap();
        try {
            boolean success = false;
            if (mReactContext != null) {
                if (mLocationManager == null) {
                    mLocationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
                }
                if (mLocationManager != null) {
                    // Removal is also gated on permission; without it success is false and any
                    // registered listeners keep running.
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The cached fixes are left in place. Once no new fixes arrive, they fail
                        // getLocation's 5-second check.
                        mLocationManager.removeUpdates(sGpsListener);
                        mLocationManager.removeUpdates(sNetWorkListener);
                        Log.d(TAG, "stopListener, success");
                        success = true;
                    } else {
                        success = false;
                        Log.d(TAG, "stopListener, no Location permission");
                    }
                }
            }
            map.putBoolean(KEY_STOP_LISTENER_SUCCESS, success);
            promise.resolve(map);
        } catch (Exception e) {
            Log.i(TAG, "stopListener, exception.", e);
            map.putBoolean(KEY_STOP_LISTENER_SUCCESS, false);
            promise.resolve(map);
        }
    }

    /**
     * Before Android 12 the GPS provider needs the fine permission; the coarse one serves only the
     * network provider.
     */
    private boolean canUseGps() {
        // From API 31 this returns true without checking permissions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @ReactMethod
    public void enableLog(Boolean enable) {
        // Affects all instances and both static listeners.
        sDebug = enable;
    }


}
