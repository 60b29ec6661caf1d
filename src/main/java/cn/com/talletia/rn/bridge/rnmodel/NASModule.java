/*
 * Bridges a React Native screen to the NAS transfer, backup-settings, local-database and on-device
 * AI services. Calls from JavaScript arrive on the @ReactMethod entry points. Arrays of file maps
 * are turned into TransferData objects by getTransferList and passed to NASTaskManager or
 * NasDatabaseManager, and each outcome goes back through a Promise. In the other direction,
 * NasEvent posts on the default EventBus are forwarded to JavaScript as device events; the module
 * registers for them in initialize and unregisters in onCatalystInstanceDestroy. AIInitModel
 * stores a processor in a field, and AIProcess and AIRelease use that field.
 */
package cn.com.talletia.rn.bridge.rnmodel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.talletia.rn.RNServiceActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.db.NasDatabaseManager;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.event.NasEvent;
import com.talletia.smarthome.nas.settings.NASSettings;
import com.talletia.smarthome.nas.task.NASTaskManager;
import com.talletia.smarthome.nas.util.FileOpen;
import com.talletia.smarthome.nas.util.NasUtils;
import com.talletia.smarthome.router.AIProcessor.AIProcessorInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.zte.router.logic.RouterWorkThread;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NASModule extends ReactContextBaseJavaModule {
    private final static String TAG = "NAS NASModule";

    /**
     * Request code given to startActivityForResult for the all-files settings screen; the result
     * listener uses it to pick out its own result from other results delivered to the same
     * context.
     */
    private static final int REQUEST_CODE_MANAGE_ALL_FILES = 3;

    /**
     * react 上下文
     */
    private ReactContext mContext;
    /**
     * ai 模型
     */
    private AIProcessorInterface slAIProcessorInterface;

    /**
     * start is only called when the shared RouterWorkThread instance is not alive, so building a
     * second module does not try to start the same thread again.
     */
    public NASModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        if (!RouterWorkThread.getInstance().isAlive()) {
            RouterWorkThread.getInstance().start();
        }
    }

    /**
     * 获取一级目录的列表数据
     */
    @ReactMethod
    public void queryDatabase1(String deviceName, Promise promise) {
        // Each TransferData row is copied into a WritableMap, so JavaScript receives an array of
        // plain objects in the order the database manager returned them.
        List<TransferData> list = NasDatabaseManager.getInstance().queryDatabase1(deviceName);
        WritableArray array = Arguments.createArray();
        for (TransferData item : list) {
            array.pushMap(TransferData.toWritableMap(item));
        }
        promise.resolve(array);
    }

    /**
     * 获取二级目录中关于这种类型的列表数据
     */
    @ReactMethod
    public void queryDatabase2(String deviceName, String folderName, String nasId, String accountId, ReadableArray columnsToReturnArray, String selection, ReadableArray selectionArgsArray, String sortOrder, String offset, String limit, String groupBy, Promise promise) {
        // A null array from JavaScript stays null instead of becoming an empty String[], so the
        // database manager receives null for the columns.
        String[] columnsToReturn = null;
        if (columnsToReturnArray != null) {
            columnsToReturn = columnsToReturnArray.toArrayList().toArray(new String[0]);
        }


        String[] selectionArgs = null;
        if (selectionArgsArray != null) {
            selectionArgs = selectionArgsArray.toArrayList().toArray(new String[0]);
        }


        // The limit clause is built from two strings: an empty offset sends limit alone (offset
        // "", limit "10" gives "10"), otherwise both are joined with a comma (offset "20", limit
        // "10" gives "20,10"). The null argument sits between groupBy and sortOrder.
        List<TransferData> list = NasDatabaseManager.getInstance().queryDatabase2(deviceName, folderName, nasId, accountId, columnsToReturn, selection, selectionArgs, groupBy, null, sortOrder, TextUtils.isEmpty(offset) ? limit : offset + "," + limit);
        WritableArray array = Arguments.createArray();
        for (TransferData item : list) {
            array.pushMap(TransferData.toWritableMap(item));
        }

        promise.resolve(array);
    }

    @ReactMethod
    public void closeDatabase(Promise promise) {
        // The promise resolves with whatever value closeDatabase returns; nothing here checks it.
        promise.resolve(NasDatabaseManager.getInstance().closeDatabase());
    }


    @ReactMethod
    public void startLocalScan() {
        // Fire-and-forget: there is no promise, so JavaScript gets no result or error from the
        // scan.
        NASTaskManager.getsInstance().startLocalScan();
    }

    @ReactMethod
    public void downloadFiles(String jobType, String transferType, String sambaAccount, String sambaPassword, boolean isAllChecked,
                              ReadableArray fileList, Promise promise) {
        // Only the account name is logged; the password is passed on but kept out of the log.
        Log.d(TAG, "downloadFiles sambaAccount:" + sambaAccount);
        // The final true selects the download branch in handleFilesTransfer.
        handleFilesTransfer(jobType, transferType, sambaAccount, sambaPassword, isAllChecked, fileList, promise, true);
    }

    @ReactMethod
    public void uploadFiles(String jobType, String transferType, boolean isAllChecked,
                            ReadableArray fileList, Promise promise) {
        // Uploads carry no Samba credentials, and the final false selects the upload branch.
        handleFilesTransfer(jobType, transferType, null, null, isAllChecked, fileList, promise, false);
    }

    @ReactMethod
    public void pauseFiles(String jobType, String transferType, String taskType, ReadableArray dataList, boolean all, Promise promise) {
        Log.d(TAG, "pauseFiles all = " + all);
        // Pause takes no credentials, so null is passed for both and the lambda drops them before
        // calling the task manager.
        handleFiles(jobType, transferType, null, null, taskType, dataList, all, promise,
                (jobType1, transferType1, sambaAccount, sambaPassword, taskType12, list, all1) ->
                        NASTaskManager.getsInstance().pauseFiles(jobType1, transferType1, taskType12, list, all1)
        );
    }

    @ReactMethod
    public void resumeFiles(String jobType, String transferType, String sambaAccount, String sambaPassword, String taskType
            , ReadableArray dataList, boolean all, Promise promise) {
        Log.d(TAG, "nas resumeFiles, deviceId = " + jobType + ", nasAccountId = " + transferType + ", taskType = " + taskType + ", dataList = " + dataList + ", all = " + all);

        // Unlike pause, the lambda forwards the Samba account and password to the task manager.
        handleFiles(jobType, transferType, sambaAccount, sambaPassword, taskType, dataList, all, promise,
                (jobType1, transferType1, sambaAccount1, sambaPassword1, taskType12, list, all12) ->
                        NASTaskManager.getsInstance().resumeFiles(jobType1, transferType1, sambaAccount1, sambaPassword1, taskType12, list, all12));
    }

    @ReactMethod
    public void deleteFiles(String jobType, String transferType, String taskType, ReadableArray dataList, boolean all, Promise promise) {
        Log.d(TAG, "deleteFile + dataList = " + dataList + ", all = " + all);
        // Unlike pause and resume, delete needs a non-empty list even when all is true; an empty
        // list resolves false and the task manager is not called.
        List<TransferData> list = getTransferList(dataList);
        if (list == null || list.isEmpty()) {
            Log.e(TAG, "deleteFile e");
            promise.resolve(false);
        } else {
            NASTaskManager.getsInstance().deleteFiles(jobType, transferType, taskType, list, all);
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void deleteDbFiles(String jobType, String transferType, String framework, String taskType, ReadableArray dataList, Promise promise) {
        Log.d(TAG, "deleteDbFiles:" + taskType);
        // The entries are removed from the transfer database only; no NASTaskManager call is made
        // here.
        List<TransferData> list = getTransferList(dataList);
        if (list == null || list.isEmpty()) {
            Log.e(TAG, "downloadFiles e");
            promise.resolve(false);
        } else {
            NasDatabaseManager.getInstance().deleteTransferData(taskType, jobType, transferType, framework, list,true);
            promise.resolve(true);
        }
    }

    /**
     * Shared gate for pause and resume. It resolves false only when isAllChecked is false and the
     * list is empty. When isAllChecked is true, an empty list is still handed to the action. The
     * promise resolves true right after the action returns, whatever the action did.
     */
    private void handleFiles(String jobType, String transferType, String sambaAccount, String sambaPassword, String taskType,
                             ReadableArray fileList, boolean isAllChecked, Promise promise, FileAction action) {

        Log.d(TAG, "nas handleFiles all = " + isAllChecked);
        List<TransferData> list = getTransferList(fileList);
        if (!isAllChecked && (list == null || list.isEmpty())) {
            promise.resolve(false);
            Log.e(TAG, "downloadFiles e");
        } else {
            action.perform(jobType, transferType, sambaAccount, sambaPassword, taskType, list, isAllChecked);
            promise.resolve(true);
        }
    }

    /**
     * param true means download and false means upload. An empty list resolves false whatever
     * isAllChecked says. Any exception thrown by the task manager is caught and resolves the
     * promise with false, so the JavaScript side never sees a rejection from here.
     */
    private void handleFilesTransfer(String jobType, String transferType, String sambaAccount, String sambaPassword, boolean isAllChecked, ReadableArray fileList, Promise promise, boolean param) {

        List<TransferData> list = getTransferList(fileList);
        if (list == null || list.isEmpty()) {
            promise.resolve(false);
            Log.e(TAG, "downloadFiles e");
        } else {
            try {
                if (param) {
                    NASTaskManager.getsInstance().downloadFiles(jobType, transferType, sambaAccount, sambaPassword, isAllChecked, list);
                } else {
                    NASTaskManager.getsInstance().uploadFiles(jobType, transferType, isAllChecked, list);
                }
                promise.resolve(true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "handleFilesTransfer");
                promise.resolve(false);
            }
        }
    }

    /**
     * Builds TransferData objects from JavaScript maps, reading each key through ReadableMapZte
     * getters that are each given a fallback value. dataList must not be null, because its size is
     * read before the try block. If any entry throws, the loop stops and the list holds only the
     * items converted before it.
     */
    public List<TransferData> getTransferList(ReadableArray dataList) {
        Log.d(TAG, "getTransferList:" + dataList);
        Log.d(TAG, "getTransferList  dataList size:" + dataList.size());
        // The capacity is only a size hint; the list can end up shorter when an entry fails.
        List<TransferData> list = new ArrayList<>(dataList.size());
        try {
            for (int i = 0; i < dataList.size(); i++) {
                ReadableMap map = dataList.getMap(i);
                ReadableMapZte mapZte = new ReadableMapZte(map);
                TransferData data = new TransferData();
                data.nasfileName = mapZte.getString("nasfileName", "");
                data.nasFileId = mapZte.getString("nasFileId", "");
                data.nasFilePath = mapZte.getString("nasFilePath", "");
                data.originalFileName = mapZte.getString("originalFileName", "");
                data.originalFilePath = mapZte.getString("originalFilePath", "");
                data.fileSize = mapZte.getString("fileSize", "");
                data.fileType = mapZte.getString("fileType", "");
                data.albums = mapZte.getString("albums", "");
                data.uri = mapZte.getString("uri", "");
                data.nasThumbnailPath = mapZte.getString("nasThumbnailPath", "");
                data.modifyTime = mapZte.getString("modifyTime", "0");
                data.taskType = mapZte.getString("taskType", "");
                // Shooting location, AI label, shooting time and title id are read only for items
                // whose isFileType check is false; for file items these fields keep their
                // TransferData defaults.
                if (!data.isFileType()) {
                    data.shootingLocation = mapZte.getString("shootingLocation", "");
                    data.aiLabel = mapZte.getString("aiLabel", "");
                    data.shootingTime = mapZte.getString("shootingTime", "0");
                    data.titleId = mapZte.getString("titleId", "");
                }
                data.status = mapZte.getInt("status", 0);
                data.reportStatus = mapZte.getBoolean("reportStatus", false);
                data.transferSize = mapZte.getString("transferSize", "0");
                // These keys are spelled differently from the field names ("FileFolderID",
                // "IsShared", "nasIP"), so JavaScript must send exactly these spellings or the
                // fallbacks are used.
                data.fileFolderID = mapZte.getString("FileFolderID", "-1");
                // IsShared comes in as a string and is parsed here. For example, with five entries
                // where the third has IsShared "yes", parseInt throws, the catch ends the loop,
                // and only the first two items are returned.
                data.isShared = Integer.parseInt(mapZte.getString("IsShared", "0"));
                data.nasAlbums = mapZte.getString("nasAlbums", "0");
                data.nasIp = mapZte.getString("nasIP", "");
                data.videoTime = mapZte.getString("videoTime", "");

                list.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getTransferList");
        }
        Log.d(TAG, "getTransferList:" + list);
        return list;
    }

    @ReactMethod
    public void getAutoGalleryBackup(String nasId, String deviceId, String userId, Promise promise) {
        // Reads the stored auto gallery backup flag for this NAS, device and user combination and
        // returns it unchanged.
        promise.resolve(NASSettings.getInstance().getAutoGalleryBackup(nasId, deviceId, userId));
    }

    @ReactMethod
    public void setAutoGalleryBackup(String nasId, String deviceId, String userId, Boolean backup) {
        // After the switch is stored, the task manager is told about the change so it can act on
        // the new auto-backup state for this combination.
        NASSettings.getInstance().setAutoGalleryBackup(nasId, deviceId, userId, backup);
        NASTaskManager.getsInstance().onAutoBackupSwitchChange(nasId, deviceId, userId);
    }

    @ReactMethod
    public void getAutoFileBackup(String nasId, String deviceId, String userId, Promise promise) {
        promise.resolve(NASSettings.getInstance().getAutoFileBackup(nasId, deviceId, userId));
    }

    @ReactMethod
    public void setAutoFileBackup(String nasId, String deviceId, String userId, Boolean backup) {
        NASSettings.getInstance().setAutoFileBackup(nasId, deviceId, userId, backup);
        NASTaskManager.getsInstance().onAutoBackupSwitchChange(nasId, deviceId, userId);
    }

    @ReactMethod
    public void setBackgroundBackup(String nasId, String deviceId, String userId, Boolean background) {
        // Only stored; unlike the auto-backup switches, no task manager notification follows.
        NASSettings.getInstance().setBackgroundBackup(nasId, deviceId, userId, background);
    }

    @ReactMethod
    public void getBackgroundBackup(String nasId, String deviceId, String userId, Promise promise) {
        promise.resolve(NASSettings.getInstance().getBackgroundBackup(nasId, deviceId, userId));
    }

    @ReactMethod
    public void setFileBackupTypes(String nasId, String deviceId, String userId, String type) {
        // The type string is stored as given with no notification, so any effect depends on when
        // the task manager next reads the settings.
        NASSettings.getInstance().setFileBackupTypes(nasId, deviceId, userId, type);
    }

    @ReactMethod
    public void getFileBackupTypes(String nasId, String deviceId, String userId, Promise promise) {
        promise.resolve(NASSettings.getInstance().getFileBackupTypes(nasId, deviceId, userId));
    }

    @ReactMethod
    public void setAllGalleryBackupTypes(String nasId, String deviceId, String userId, Boolean all) {
        // Changing the all-gallery flag re-triggers the same auto-backup check as the backup
        // switches.
        NASSettings.getInstance().setAllGalleryBackupTypes(nasId, deviceId, userId, all);
        NASTaskManager.getsInstance().onAutoBackupSwitchChange(nasId, deviceId, userId);
    }

    @ReactMethod
    public void getAllGalleryBackupTypes(String nasId, String deviceId, String userId, Promise promise) {
        promise.resolve(NASSettings.getInstance().getAllGalleryBackupTypes(nasId, deviceId, userId));

    }

    @ReactMethod
    public void setOtherGalleryBackupTypes(String nasId, String deviceId, String userId, String type) {
        // Stored first and then announced, so the task manager reads the new value when it handles
        // the change.
        NASSettings.getInstance().setOtherGalleryBackupTypes(nasId, deviceId, userId, type);
        NASTaskManager.getsInstance().onAutoBackupSwitchChange(nasId, deviceId, userId);
    }

    @ReactMethod
    public void getOtherGalleryBackupTypes(String nasId, String deviceId, String userId, Promise promise) {
        promise.resolve(NASSettings.getInstance().getOtherGalleryBackupTypes(nasId, deviceId, userId));

    }

    @ReactMethod
    public void initNasDeviceInfo(String nasId, String deviceId) {
        // Device info is stored before onDeviceInfoChange is called, so the handler sees the new
        // values.
        NASSettings.getInstance().initNasDeviceInfo(nasId, deviceId);
        NASTaskManager.getsInstance().onDeviceInfoChange(nasId, deviceId);
    }


    @ReactMethod
    public void setUserInfo(String userId) {
        // The user id is saved in settings first, then the task manager is notified of the user
        // change.
        NASSettings.getInstance().setUserInfo(userId);
        NASTaskManager.getsInstance().onUserChange(userId);
    }


    @ReactMethod
    public void onClearNasAccount(String nasId, String userId) {
        // Clears the account from both the settings store and the database; running tasks are not
        // touched here.
        NASSettings.getInstance().onClearNasAccount(nasId, userId);
        NasDatabaseManager.getInstance().onClearNasAccount(nasId,userId);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registration is needed for onEvent to receive NasEvent posts; it is paired with the
        // unregister below so EventBus stops referencing the module once the React instance is
        // torn down.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * POSTING runs this on the poster's thread. Events are forwarded only while the current
     * activity is an RNServiceActivity; in any other case they are dropped, not queued.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(NasEvent event) {
        Log.d(TAG, "onEvent:" + event);
        ReactApplicationContext context = getReactApplicationContext();
        Activity activity = context.getCurrentActivity();
        Log.d(TAG, "onEvent activity:" + activity);
        if (activity != null && activity instanceof RNServiceActivity) {
            sendEvent(event.getKey(), event.getValue());
        }
    }

    /**
     * Emits only when the context has an active React instance, and any exception thrown while
     * emitting is printed and swallowed, so callers are never interrupted. The payload reaches
     * JavaScript as a single string.
     */
    public void sendEvent(String eventName, String event) {
        try {
            if (null != getReactApplicationContext() && getReactApplicationContext().hasActiveReactInstance()) {
                Log.d(TAG, "sendEvent: " + eventName + "---" + event);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(
                                eventName,
                                event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before Android R the answer is always false; from R on it is the current result of
     * Environment.isExternalStorageManager.
     */
    @ReactMethod
    public void CheckAllFilesPermissionsExist(Promise promise) {
        // 判断APP是否是Android R及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 判断是否已经拥有所有文件访问权限
            if (Environment.isExternalStorageManager()) {
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        } else {
            promise.resolve(false);
        }
    }

    /**
     * Below Android R it resolves false at once. From R on, if access is already granted it
     * resolves true and the second block does nothing. Otherwise it opens the system
     * all-files-access screen for this package and waits for that screen's result before
     * resolving.
     */
    @ReactMethod
    public void requestManageAllFilesPermissions(final Promise promise) {
        // 判断APP是否是Android 11及以上版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 判断是否已经拥有所有文件访问权限
            if (Environment.isExternalStorageManager()) {
                promise.resolve(true);
            }
        } else {
            promise.resolve(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 判断是否已经拥有所有文件访问权限
            if (!Environment.isExternalStorageManager()) {
                Log.d(TAG, "request manage all files permissions");
                // 申请所有文件访问权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // Builds a "package:" URI from the app's own package name so the settings screen
                // opens on this app's entry.
                Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
                intent.setData(uri);

                mContext.startActivityForResult(intent, REQUEST_CODE_MANAGE_ALL_FILES, null);

                // The listener is added after the settings screen is launched; the result only
                // arrives after the user returns, so it is already in place by then.
                mContext.addActivityEventListener(new ActivityEventListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
                        Log.d(TAG, "request manage all files requestCode = " + requestCode + ", resultCode = " + resultCode);
                        if (requestCode == REQUEST_CODE_MANAGE_ALL_FILES) {
                            // Removing the listener on the first matching result keeps later
                            // results with the same code from resolving this promise again.
                            mContext.removeActivityEventListener(this);
                            // The result code is ignored; the promise reflects whether access is
                            // actually granted once the user comes back.
                            boolean hasApply = Environment.isExternalStorageManager();
                            promise.resolve(hasApply);
                        }
                    }

                    @Override
                    public void onNewIntent(Intent intent) {

                    }
                });
            }
        }
    }

    @ReactMethod
    public void OpenFile(String filePath) {
        // The path is wrapped as given; how the file is opened is left to FileOpen.openFile.
        File file = new File(filePath);
        FileOpen.openFile(file);
    }

    @ReactMethod
    public void getAICapability(Promise promise) {
        // Returns whatever NasUtils.getAICapabilities gives, with no conversion.
        promise.resolve(NasUtils.getAICapabilities());
    }

    @ReactMethod
    public void AIInitModel() {
        // The processor is looked up by its ARouter path; each call replaces the stored field with
        // the new lookup result.
        slAIProcessorInterface = (AIProcessorInterface)
                ARouter.getInstance().build("/AIProcessor/AIProcessorService").navigation();
        // The null check covers a lookup that yields nothing and a missing context; in either case
        // the model is not initialised.
        if (slAIProcessorInterface != null && mContext != null) {
            Log.d(TAG, "slAIProcessorInterface is not null and mContext is not null");
            slAIProcessorInterface.initModel(mContext);
        }
    }

    @ReactMethod
    public void AIProcess(String strUri, Promise promise) {
        Log.d(TAG, "AIProcess strUri = " + strUri);
        // Without an initialised processor the promise resolves with an empty string instead of
        // rejecting.
        String result = (slAIProcessorInterface != null) ?
                slAIProcessorInterface.process(Uri.parse(strUri)) : "";
        Log.d(TAG, "AIProcess result = " + result);
        promise.resolve(result);
    }

    @ReactMethod
    public void AIRelease() {
        // A no-op when AIInitModel has not produced a processor.
        if (slAIProcessorInterface != null) {
            Log.d(TAG, "slAIProcessorInterface is not null");
            slAIProcessorInterface.release();
        }
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches these methods under this name.
        return "NASModule";
    }

    /**
     * Lets pause and resume share the validation in handleFiles while each supplies its own task
     * manager call.
     */
    @FunctionalInterface
    public interface FileAction {
        void perform(String jobType, String transferType, String sambaAccount, String sambaPassword, String taskType, List<TransferData> list, boolean isAllChecked);
    }


}
