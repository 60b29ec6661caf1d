/*
 * Stores NAS backup preferences in the private SharedPreferences file named by PREFS_NAME, keying
 * each value by user, device and NAS account through buildKey. The current user ID and each user's
 * NAS device JSON are kept in MMKV through MmkvUtils instead. Every getter and setter pair
 * rebuilds the same composite key, so a read only sees a write made with identical IDs.
 * onClearNasAccount takes its user ID from the MMKV entry that setUserInfo writes, so setUserInfo
 * must run first for the reset to reach that user's keys.
 */
package com.talletia.smarthome.nas.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;

public class NASSettings {
    public static final String TAG = "NASSettings";
    public static final String PREFS_NAME = "nasSettingsData";
    /**
     * These suffixes are appended by buildKey, so the same setting is stored separately for each
     * user, device and NAS account combination.
     */
    public static final String GALLERY_BACKUP_KEY = "galleryBackup";
    public static final String FILE_BACKUP_KEY = "fileBackup";
    public static final String BACKUP_SWITCH_KEY = "backupSwitch";
    public static final String FILE_BACKUP_TYPES_KEY = "fileBackupTypes";
    public static final String ALL_GALLERY_SWITCH_KEY = "allGallerySwitch";
    public static final String GALLERY_BACKUP_TYPES_KEY = "galleryBackupTypes";
    public static final String EXECUTE_TIME_KEY = "executeTime";
    /**
     * Used as an MMKV key prefix joined straight to the user ID, not as a buildKey suffix.
     */
    public static final String NAS_DEVICE_INFO_KEY = "nasDeviceInfo";
    //过滤默认文档文件
    public static final String DEFAULT_FILE_TYPES = "pdf|doc|docx|pages|ppt|pptx|key|xls|xlsx|numbers|txt";
    /**
     * An MMKV key, not a buildKey suffix: it holds the user ID that setUserInfo writes and
     * onClearNasAccount reads.
     */
    public static final String NAS_USER_ID = "nasUserId";

    /**
     * The field is volatile so that a thread seeing a non-null instance in getInstance's unlocked
     * check also sees the fully constructed object.
     */
    public static volatile NASSettings instance;
    public Context context;

    public NASSettings(Context context) {
        this.context = context;
    }

    /**
     * The unlocked check skips synchronization once the instance exists, and the second check
     * inside the lock stops two threads that both saw null from each creating one.
     */
    public static NASSettings getInstance() {
        if (instance == null) {
            synchronized (NASSettings.class) {
                if (instance == null) {
                    instance = new NASSettings(BaseApp.Companion.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Joins the parts with colons, so ("u1", "d1", "a1", GALLERY_BACKUP_KEY) gives
     * "u1:d1:a1:galleryBackup". It logs and returns null when any of the three IDs is null or
     * empty, and the key argument itself is not checked. The getters and setters below pass the
     * result straight to SharedPreferences.
     */
    public final String buildKey(String userId, String deviceId, String nasAccountId, String key) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(nasAccountId)) {
            Log.e(TAG, "User ID, device ID, or NAS account ID cannot be empty.");
            return null;
        }
        return userId + ":" + deviceId + ":" + nasAccountId + ":" + key;
    }

    /**
     * Returns false when this key has never been written.
     */
    public Boolean getAutoGalleryBackup(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, GALLERY_BACKUP_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * commit() writes to storage synchronously on the calling thread, unlike apply(), so the value
     * is persisted before the method returns.
     */
    public void setAutoGalleryBackup(String userId, String deviceId, String nasAccountId, Boolean data) {
        String key = buildKey(userId, deviceId, nasAccountId, GALLERY_BACKUP_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public Boolean getAutoFileBackup(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, FILE_BACKUP_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    public void setAutoFileBackup(String userId, String deviceId, String nasAccountId, Boolean data) {
        String key = buildKey(userId, deviceId, nasAccountId, FILE_BACKUP_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public Boolean getBackgroundBackup(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, BACKUP_SWITCH_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    public void setBackgroundBackup(String userId, String deviceId, String nasAccountId, Boolean data) {
        String key = buildKey(userId, deviceId, nasAccountId, BACKUP_SWITCH_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    /**
     * Falls back to DEFAULT_FILE_TYPES, a "|"-separated list of document extensions, when nothing
     * is stored. That includes after onClearNasAccount, because putString with null removes the
     * key.
     */
    public String getFileBackupTypes(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, FILE_BACKUP_TYPES_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, DEFAULT_FILE_TYPES);
    }

    public void setFileBackupTypes(String userId, String deviceId, String nasAccountId, String data) {
        String key = buildKey(userId, deviceId, nasAccountId, FILE_BACKUP_TYPES_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * Unlike the other boolean settings, this one defaults to true when unset, and
     * onClearNasAccount writes true back.
     */
    public Boolean getAllGalleryBackupTypes(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, ALL_GALLERY_SWITCH_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, true);
    }

    public void setAllGalleryBackupTypes(String userId, String deviceId, String nasAccountId, Boolean data) {
        String key = buildKey(userId, deviceId, nasAccountId, ALL_GALLERY_SWITCH_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, data);
        editor.commit();
    }

    /**
     * Returns an empty string when unset, including after onClearNasAccount removes the entry by
     * writing null.
     */
    public String getOtherGalleryBackupTypes(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, GALLERY_BACKUP_TYPES_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    public void setOtherGalleryBackupTypes(String userId, String deviceId, String nasAccountId, String data) {
        String key = buildKey(userId, deviceId, nasAccountId, GALLERY_BACKUP_TYPES_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * Returns 0 when no time has been stored under this key.
     */
    public Long getLastExcuteTime(String userId, String deviceId, String nasAccountId) {
        String key = buildKey(userId, deviceId, nasAccountId, EXECUTE_TIME_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getLong(key, 0);
    }

    public void setLastExcuteTime(String userId, String deviceId, String nasAccountId, Long data) {
        String key = buildKey(userId, deviceId, nasAccountId, EXECUTE_TIME_KEY);
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(key, data);
        editor.commit();
    }

    /**
     * The key is plain concatenation with no separator, so user "42" reads "nasDeviceInfo42". It
     * skips buildKey, so this value is scoped to the user only and not to a device or account.
     */
    public String getNasDeviceInfo(String userId){
        String nasDeviceKey = NAS_DEVICE_INFO_KEY + userId;
        String nasDeviceInfo = MmkvUtils.getString(nasDeviceKey);
        Log.d(TAG, "getNasDeviceInfo: " + nasDeviceInfo);
        return nasDeviceInfo;
    }

    /**
     * An empty user ID or an empty JSON string is logged and rejected, so this method never stores
     * an empty value. Otherwise the JSON is stored under the same key that getNasDeviceInfo reads.
     */
    public void initNasDeviceInfo(String userId, String nasDeviceInfoJson){
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID cannot be empty.");
            return;
        }
        if (TextUtils.isEmpty(nasDeviceInfoJson)) {
            Log.e(TAG, "NAS list cannot be empty.");
            return;
        }
        String nasDeviceKey = NAS_DEVICE_INFO_KEY + userId;
        MmkvUtils.INSTANCE.put(nasDeviceKey,nasDeviceInfoJson,"",null);
        Log.d(TAG, "Initialized NAS device info for user: " + userId);
    }


    /**
     * Resets one account's settings for the user recorded by setUserInfo. The three backup
     * switches are turned off and the all-gallery switch on. Both type lists are written as null,
     * which SharedPreferences treats as removal, so their getters fall back to their defaults.
     * Each setter commits separately, making six synchronous writes.
     */
    public void onClearNasAccount(String deviceId, String nasAccountId) {
        String userId = MmkvUtils.getString(NAS_USER_ID);
        setAutoGalleryBackup(userId, deviceId, nasAccountId, false);
        setAutoFileBackup(userId, deviceId, nasAccountId, false);
        setBackgroundBackup(userId, deviceId, nasAccountId, false);
        setFileBackupTypes(userId, deviceId, nasAccountId, null);
        setAllGalleryBackupTypes(userId, deviceId, nasAccountId, true);
        setOtherGalleryBackupTypes(userId, deviceId, nasAccountId, null);
    }

    /**
     * A null or empty ID removes the stored user ID rather than saving an empty string.
     */
    public void setUserInfo(String userId) {
        if (TextUtils.isEmpty(userId)) {
            MmkvUtils.INSTANCE.remove(NAS_USER_ID,"",null);
            Log.d(TAG, "Removed user ID from MMKV storage.");
        } else {
            MmkvUtils.INSTANCE.put(NAS_USER_ID, userId, "", null);
            Log.d(TAG, "Set user ID to MMKV storage: " + userId);
        }
    }
}
