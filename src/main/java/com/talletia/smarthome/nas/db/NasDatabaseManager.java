/*
 * Persists NAS upload and download transfer records in one SQLite database, with an upload table
 * and a download table for each combination of user id, NAS address and server id. Most methods
 * derive the table through getTabNameByTaskType and buildTableName, so upLoad and autoBackup
 * records share the upload table and every other source maps to the download table.
 * insertTransferData is the main write path. It creates missing tables, looks up each incoming
 * record with findExistingData, and hands it to a per-source handler that either inserts it or
 * queues it. It then applies the queued task-type and retransfer changes through updateRecords.
 * The remaining methods read rows back into TransferData through copyFromCursor, or change status,
 * progress and notification columns keyed by nasFileId or originalFilePath, all through the single
 * helper held by the lazily created singleton.
 */
package com.talletia.smarthome.nas.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.com.talletia.android.util.MmkvUtils;
import cn.com.talletia.app.base.ui.BaseApp;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.nas.entity.TransferData;
import com.talletia.smarthome.nas.entity.TransferStatus;
import com.talletia.smarthome.nas.task.NASBaseTask;
import com.talletia.smarthome.nas.task.NASTaskManager;
import com.talletia.smarthome.nas.util.NasUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Wraps one database helper. getInstance is the usual way in, but the constructor is public, so a
 * second instance with its own helper can also be built.
 */
public class NasDatabaseManager {

    public static final String LOG_TAG = "NAS NasDatabaseManager";
    /**
     * Single database file; every account's tables live in it side by side.
     */
    public static final String DATABASE_NAME = "nas.db";
    /**
     * Suffixes that buildTableName appends; getTabNameByTaskType picks one of them from the task
     * source.
     */
    public static final String UPLOAD_TYPE="upload";
    public static final String DOWNLOAD_TYPE="download";
    /**
     * Activity name checked by closeDatabase; while that activity is resumed the database is kept
     * open.
     */
    public static final String RN_SERVICE_ACTIVITY = "RNServiceActivity";

    // Database columns
    public static final String ID_COLUMN_PREFIX = "(_id integer primary key autoincrement, ";
    /**
     * Used for the download table; its text is identical to ID_COLUMN_PREFIX, so both tables get
     * the same autoincrement _id column.
     */
    public static final String ID_COLUMN_PREFIX2 = "(_id integer primary key autoincrement, ";

    /**
     * Column list shared by both tables. status, reportStatus, isShared, nasIndex and fail are
     * integers and everything else is text. The names must stay in step with the keys written by
     * toContentValues and the selections built throughout this class.
     */
    public static final String COLUMN_DEFINITIONS =
            "nasfileName text, " +
                    "nasFileId text, " +
                    "nasFilePath text, " +
                    "originalFileName text, " +
                    "originalFilePath text, " +
                    "fileSize text, " +
                    "fileType text, " +
                    "albums text, " +
                    "uri text, " +
                    "videoTime text, " +
                    "nasThumbnailPath text, " +
                    "modifyTime text, " +
                    "taskType text, " +
                    "shootingLocation text, " +
                    "aiLabel text, " +
                    "shootingTime text, " +
                    "status integer, " +
                    "reportStatus integer, " +
                    "rate text, " +
                    "startTime text, " +
                    "transferSize text, " +
                    "fileFolderID text, " +
                    "isShared integer, " +
                    "nasAlbums text, " +
                    "nasIndex integer, " +
                    "fail integer, " +
                    "nasIP text, " +
                    "titleId text";

    /**
     * Ends the upload table definition without any unique constraint, so the upload table may hold
     * several rows for the same path or nasFileId.
     */
    public static final String COLUMNS_SUFFIX = ")";
    /**
     * Ends the download table definition with a unique nasFileId. A second insert with the same id
     * makes db.insert return -1 instead of adding a row, while SQLite still allows several rows
     * whose nasFileId is null.
     */
    public static final String UNIQUE_NAS_FILE_ID_SUFFIX = ", unique (nasFileId))";
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    public volatile static NasDatabaseManager instance;
 
    /**
     * Opened on nas.db at schema version 1. Every method asks it for the writable database on each
     * call rather than caching a connection.
     */
    public NasDatabaseHelper helper;
 
    public NasDatabaseManager(Context context) {
        helper = new NasDatabaseHelper(context, DATABASE_NAME, null, 1);
    }
 
    /**
     * Builds the singleton on first use with the application context from BaseApp. The null check
     * is repeated inside the lock so two racing threads cannot both construct one.
     */
    public static NasDatabaseManager getInstance() {
        if (instance == null) {
            synchronized (NasDatabaseManager.class) {
                if (instance == null) {
                    instance = new NasDatabaseManager(BaseApp.Companion.getInstance());
                }
            }
        }
        return instance;
    }

    /**
     * Copies every TransferData field into the column of the same name. The two exceptions are
     * index, stored as nasIndex, and nasIp, stored as nasIP. The result is used for inserts only;
     * updates elsewhere build their own narrower values.
     */
    public final ContentValues toContentValues(TransferData data) {
        ContentValues values = new ContentValues();
        values.put("nasfileName", data.nasfileName);
        values.put("nasFileId", data.nasFileId);
        values.put("nasFilePath", data.nasFilePath);
        values.put("originalFileName", data.originalFileName);
        values.put("originalFilePath", data.originalFilePath);
        values.put("fileSize", data.fileSize);
        values.put("fileType", data.fileType);
        values.put("albums", data.albums);
        values.put("uri", data.uri);
        values.put("videoTime", data.videoTime);
        values.put("nasThumbnailPath", data.nasThumbnailPath);
        values.put("modifyTime", data.modifyTime);
        values.put("taskType", data.taskType);
        values.put("shootingLocation", data.shootingLocation);
        values.put("aiLabel", data.aiLabel);
        values.put("shootingTime", data.shootingTime);
        values.put("status", data.status);
        // Stored explicitly as 1 or 0 so that getTransferDataForNotify's reportStatus != 1 test
        // picks out unreported rows.
        values.put("reportStatus", data.reportStatus ? 1 : 0);
        values.put("rate", data.rate);
        values.put("startTime", data.startTime);
        values.put("transferSize", data.transferSize);
        values.put("fileFolderID", data.fileFolderID);
        values.put("isShared", data.isShared);
        values.put("nasAlbums", data.nasAlbums);
        values.put("nasIndex", data.index);
        values.put("fail", data.fail);
        values.put("nasIP", data.nasIp);
        values.put("titleId", data.titleId);
        return values;
    }

    /**
     * Reads every table name from sqlite_master and compares each with tableName using
     * case-sensitive String.equals. A null or empty name returns false without touching the
     * database.
     */
    public final boolean tableExists(SQLiteDatabase db, String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        Cursor cursor = null;
        boolean exists = false;
        try {
            cursor = db.rawQuery("select name from sqlite_master where type = 'table' ", null);
            // Keeps scanning after a match; the outcome is the same, just with more rows read.
            while (cursor.moveToNext()) {
                if (tableName.equals(cursor.getString(0))) {
                    exists = true;
                }
            }
        } finally {
            // Runs in finally, so the cursor is released even when the query or a read throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Finds an existing row for data and picks the match key from the task type and file kind.
     * Downloads match on nasFileId. Image and video uploads match on originalFilePath plus
     * nasAlbums. Other files match on those two plus taskType autoBackup. Any source that is not a
     * download, autoBackup included, takes the upload branches.
     */
    public final TransferData findExistingData(SQLiteDatabase db, String tableName, final TransferData data, String taskType) {
        boolean isDownload = NASBaseTask.isDownload(taskType);
        if (isDownload) {
            Log.d(LOG_TAG, "isDataExist taskType is download");
            Log.d(LOG_TAG, "isDataExist nasFileId:" + data.nasFileId);
            // Every column is read, as copyFromCursor needs them all. Null means no match, or a
            // query error that was logged.
            String[] columns = null;
            // The NAS file id identifies a download, and it is also the unique key of the download
            // table.
            String selection = "nasFileId = ?";
            String[] selectionArgs = new String[]{data.nasFileId};

            try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null)) {
                Log.d(LOG_TAG, "cursor length:" + cursor.getCount());
                // Only the first of possibly several matching rows is copied out.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return TransferData.copyFromCursor(cursor);
                }
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Error querying database", e);
            }
        } else {
            // No taskType condition here, so a media file already recorded under autoBackup is
            // found by an upload lookup and vice versa; handleUploadInsert depends on this to
            // relabel such rows.
            if (data.isImageType() || data.isVideoType()) {
                Log.d(LOG_TAG, "getTaskType is upload type");
                String[] columns = null;
                String selection = "originalFilePath = ? and nasAlbums = ?";
                String[] selectionArgs = new String[]{data.originalFilePath, data.nasAlbums};

                try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null)) {
                    Log.d(LOG_TAG, "cursor length:" + cursor.getCount());
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        return TransferData.copyFromCursor(cursor);
                    }
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "Error querying database", e);
                }
            } else {
                Log.d(LOG_TAG, "getTaskType is upload type");
                String[] columns = null;
                String selection = "originalFilePath = ? and nasAlbums = ? and taskType = ?";
                // Non-media files match only a row written by auto-backup; handleUploadInsert
                // inserts non-media files without consulting the result anyway.
                String[] selectionArgs = new String[]{data.originalFilePath, data.nasAlbums, "autoBackup"};

                try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null)) {
                    Log.d(LOG_TAG, "cursor length:" + cursor.getCount());
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        return TransferData.copyFromCursor(cursor);
                    }
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "Error querying database", e);
                }
            }
        }
        return null;
    }

    /**
     * Inserts only when findExistingData returned nothing, for media and other files alike.
     * updateStatusList is left untouched, so a file already recorded is kept with its current
     * status.
     */
    public final void handleAutoBackupInsert(SQLiteDatabase db, String tableName, TransferData data, TransferData existingData,
                                        List<TransferData> updateStatusList,
                                        ContentValues values) {
        if (data.isImageType() || data.isVideoType()) {
            if (existingData == null) {
                long id = db.insert(tableName, null, values);
                Log.d(LOG_TAG, "insertTransferData:" + data.originalFileName + "--id:" + id + "--nasFileid:" + data.nasFileId);
            }
        } else {
            if (existingData == null) {
                long id = db.insert(tableName, null, values);
                Log.d(LOG_TAG, "insertTransferData:" + data.originalFileName + "--id:" + id + "--nasFileid:" + data.nasFileId);
            }
        }
    }

    /**
     * A record whose nasFileId is already stored is queued for updateForRetransfer, which resets
     * it to WAIT. A new record is inserted with its taskType forced to Download.
     */
    public final void handleDownloadInsert(SQLiteDatabase db, String tableName, TransferData data, TransferData existingData,
                                      List<TransferData> updateStatusList,
                                      ContentValues values) {
        if (existingData != null) {
            Log.d(LOG_TAG, "handleDownloadInsert data exist");
            updateStatusList.add(data);
        } else {
            Log.d(LOG_TAG, "handleDownloadInsert data not exist");
            // Overrides whatever taskType toContentValues copied, so every row inserted here is
            // labelled Download, matching the case label used in getTransferData.
            values.put("taskType", "Download");

            long id = db.insert(tableName, null, values);
            Log.d(LOG_TAG, "handleDownloadInsert: " + data.originalFileName + "--id:" + id + "--nasFileid:" + data.nasFileId);
        }
    }

    /**
     * For an image or video that already has a row, the outcome depends on that row's type. If it
     * is an upload, the record is queued for a retransfer reset unless the row is DOING. If it
     * belongs to another type, such as autoBackup, it is queued for relabelling as upLoad. New
     * media files and all non-media files are inserted directly.
     */
    public final void handleUploadInsert(SQLiteDatabase db, String tableName, TransferData data, TransferData existingData,
                                    List<TransferData> updateStatusList,
                                    List<TransferData> updateTaskTypeList,
                                    ContentValues values) {
        Log.d(LOG_TAG, "handleUploadInsert data:" + data);
        if (data.isImageType() || data.isVideoType()) {
            Log.d(LOG_TAG, "handleUploadInsert data is video or image");
            if (existingData != null) {
                if (NASBaseTask.isUpload(existingData.taskType)) {
                    Log.d(LOG_TAG, "handleUploadInsert add to updateStatusList");
                    // Skipping DOING stops an in-progress transfer from being reset to WAIT with
                    // zero size and rate in the middle of sending.
                    if (existingData.status != TransferStatus.DOING) {
                        updateStatusList.add(data);
                    }
                } else {
                    Log.d(LOG_TAG, "handleUploadInsert add to updateTaskTypeList");
                    // Picked up by updateTaskType after the loop, which rewrites taskType on rows
                    // matched by originalFilePath in the same table.
                    updateTaskTypeList.add(data);
                }
            } else {
                long id = db.insert(tableName, null, values);
                Log.d(LOG_TAG, "handleUploadInsert:" + data.originalFileName + "--id:" + id + "--nasFileid:" + data.nasFileId);
            }
        } else {
            // existingData is ignored for non-media uploads, so uploading the same file again adds
            // another row.
            long id = db.insert(tableName, null, values);
            Log.d(LOG_TAG, "handleUploadInsert:" + data.originalFileName + "--id:" + id + "--nasFileid:" + data.nasFileId);
        }
    }

    /**
     * Relabels the given records as upLoad in a single updateRecords transaction. Rows are matched
     * by originalFilePath unless src is a download source.
     */
    public final void updateTaskType(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList) {
        Log.d(LOG_TAG, "updateTaskType:" + dataList);
        ContentValues values = new ContentValues();
        // The exact casing matters: getTransferData binds the literal upLoad as the taskType
        // filter for manual uploads.
        values.put("taskType", "upLoad");
        updateRecords(src, userId, nasIp, nasServerId, dataList, values);
    }

    /**
     * 关闭数据库
     */
    public Boolean closeDatabase() {
        // Refuses to close, returning false, while RNServiceActivity is resumed or the task
        // manager reports a running task, because those paths keep calling into the database.
        if (BaseApp.Companion.isActivityOnResume(RN_SERVICE_ACTIVITY) || NASTaskManager.getsInstance().hasTaskRunning()) {
            return false;
        }
        // getWritableDatabase opens the connection first if it is not already open, and later
        // calls through helper reopen it after this close.
        SQLiteDatabase db = helper.getWritableDatabase();
        Log.d(LOG_TAG,"closeDatabase");
        db.close();
        return true;
    }

    /**
     * Joins the processed user id (leading digits removed by NasUtils, hyphens stripped), nasIp,
     * nasServerId and the suffix with underscores. The result is spliced unquoted into SQL, so
     * every caller must pass the same parts in the same order to reach the same table.
     */
    public final String buildTableName(String userId, String nasIp, String nasServerId, String suffix) {
        return NasUtils.removeLeadingDigits(userId).replace("-", "")+ "_" + nasIp + "_" + nasServerId + "_" + suffix;
    }

    /**
     * Creates both tables and their indexes with if-not-exists statements, so calling it again for
     * an existing account changes nothing. The context and fromPage arguments are not used.
     */
    public void createTable(Context context, String userId, String nasIp, String nasServerId, String fromPage) {
        String TABLE_NAME_UPLOAD = buildTableName(userId, nasIp, nasServerId, UPLOAD_TYPE);
        String TABLE_NAME_DOWNLOAD = buildTableName(userId, nasIp, nasServerId, DOWNLOAD_TYPE);

        String CREATE_TABLE_SQL_UPLOAD = "create table if not exists " + TABLE_NAME_UPLOAD + ID_COLUMN_PREFIX + COLUMN_DEFINITIONS + COLUMNS_SUFFIX;
        // Only the download table gets the unique nasFileId constraint; the upload table relies on
        // findExistingData lookups instead.
        String CREATE_TABLE_SQL_DOWNLOAD = "create table if not exists " + TABLE_NAME_DOWNLOAD + ID_COLUMN_PREFIX2 + COLUMN_DEFINITIONS + UNIQUE_NAS_FILE_ID_SUFFIX;

        // The upload index covers modifyTime first, which serves the modifyTime ordering used for
        // autoBackup reads, and the download index serves nasFileId lookups.
        String createIndexModifyTimeSql = "create index if not exists idx_upload on " + TABLE_NAME_UPLOAD + " (modifyTime,originalFilePath)";
        String createIndexNasFileIdSql = "create index if not exists idx_download on " + TABLE_NAME_DOWNLOAD + " (nasFileId)";

        SQLiteDatabase db = helper.getWritableDatabase();

        db.execSQL(CREATE_TABLE_SQL_UPLOAD);
        db.execSQL(CREATE_TABLE_SQL_DOWNLOAD);
        db.execSQL(createIndexModifyTimeSql);
        db.execSQL(createIndexNasFileIdSql);
    }

    /**
     * Drops both tables for the user id stored under key nasUserId, losing all their rows.
     * Afterwards every reader returns an empty result because tableExists fails, until createTable
     * runs again.
     */
    public void onClearNasAccount(String userSourceNativeType, String nasIp) {
        String userId = MmkvUtils.getString("nasUserId");
        String uploadTableName = buildTableName(userId, userSourceNativeType, nasIp, UPLOAD_TYPE);
        String downloadTableName = buildTableName(userId, userSourceNativeType, nasIp, DOWNLOAD_TYPE);

        SQLiteDatabase db = helper.getWritableDatabase();

        String deleteUploadTableSql = "drop table if exists " + uploadTableName;
        String deleteDownloadTableSql = "drop table if exists " + downloadTableName;

        db.execSQL(deleteUploadTableSql);
        db.execSQL(deleteDownloadTableSql);
    }

    /**
     * For downloads, returns the passed type when any row has the nasFileId, without reading the
     * stored column. For other types, returns the stored taskType of the first row matching
     * originalFilePath and nasAlbums. An empty string means no match or a logged query error.
     */
    public final String queryTaskType(SQLiteDatabase db, String tableName, final TransferData data, String type) {
        Log.d(LOG_TAG, "getTaskType, db:" + db + ",tableName:" + tableName + ", data.nasFileId:" + data.nasFileId + ", originalFilePath:" + data.originalFilePath);
        if (NASBaseTask.isDownload(type)) {
            Log.d(LOG_TAG, "getTaskType is download type");
            String[] columns = new String[]{"taskType"};
            String selection = "nasFileId = ?";
            String[] selectionArgs = new String[]{data.nasFileId};
            try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null)) {
                Log.d(LOG_TAG, "cursor length:" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    cursor.close();
                    return type;
                }
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Error querying database", e);
            }
        }else{
            Log.d(LOG_TAG, "getTaskType is upload type");
            String[] columns = new String[]{"taskType"};
            String selection = "originalFilePath = ? and nasAlbums = ?";
            String[] selectionArgs = new String[]{data.originalFilePath, data.nasAlbums};
            try (Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null)) {
                Log.d(LOG_TAG, "cursor length:" + cursor.getCount());
                if (cursor.moveToFirst()){
                    return cursor.getString(cursor.getColumnIndexOrThrow("taskType"));
                }
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Error querying database", e);
            }
        }
        return "";
    }

    /**
     * Routes each record by src through findExistingData and the matching handler; a src that is
     * none of download, upload or autoBackup skips every record. Inserts go straight in without a
     * transaction, while updates to existing rows are collected and applied afterwards, each batch
     * in its own updateRecords transaction.
     */
    public void insertTransferData(String src,String userId, String nasIp, String nasServerId, List<TransferData> dataList) {
        Log.d(LOG_TAG, "insertTransferData, taskType:" + src + ", dataList:" + dataList);
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> updateTaskTypeList = new ArrayList<>();
        List<TransferData> updateStatusList = new ArrayList<>();

        // Both tables for the account are created when the target is missing, since the lookups
        // and inserts below would otherwise fail on an absent table.
        if (!tableExists(db, tableName)) {
            createTable(BaseApp.Companion.getInstance(), userId, nasIp, nasServerId, "");
        }

        for (TransferData data : dataList) {
            ContentValues values = toContentValues(data);
            TransferData existingData = findExistingData(db, tableName, data, src);
            if (NASBaseTask.isDownload(src)) {
                handleDownloadInsert(db, tableName, data, existingData, updateStatusList, values);
            } else if (NASBaseTask.isUpload(src)) {
                handleUploadInsert(db, tableName, data, existingData, updateStatusList, updateTaskTypeList, values);
            } else if (NASBaseTask.isAutoBackup(src)) {
                handleAutoBackupInsert(db, tableName, data, existingData, updateStatusList, values);
            }
        }

        // Relabelling runs before the retransfer reset. handleUploadInsert puts a record on at
        // most one list, so the two batches never touch the same record twice.
        if (!updateTaskTypeList.isEmpty()) {
            Log.d(LOG_TAG, "insertTransferData updateTaskTypeList");
            updateTaskType(src, userId, nasIp, nasServerId, updateTaskTypeList);
        }
        if (!updateStatusList.isEmpty()) {
            Log.d(LOG_TAG, "insertTransferData updateStatusList");
            updateForRetransfer(src, userId, nasIp, nasServerId, updateStatusList);
        }
    }

    /**
     * Returns at most limit rows that are still active, meaning status is not DONE, FAIL, DELETED
     * or PAUSE. For upload and autoBackup sources it also filters by taskType equal to src and,
     * optionally, by fileTypes prefixes. A non-null extraSelection replaces those two filters.
     * Download rows are filtered by status only.
     */
    public List<TransferData> getTransferData(String src, String userId, String nasIp, String nasServerId, int limit, String[] fileTypes, String extraSelection) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> transferDataList = new ArrayList<>();
        if (!tableExists(db, tableName)) {
            return transferDataList;
        }
        Log.d(LOG_TAG, "table: " + tableName + " exist");

        String selection;
        List<String> fileTypeArgs = new ArrayList<>();
        if (NASBaseTask.isUpload(src) || NASBaseTask.isAutoBackup(src)) {
            if (extraSelection == null) {
                // Without fileTypes, the five placeholders are later bound to src followed by the
                // four excluded statuses.
                if (fileTypes == null || fileTypes.length < 1) {
                    selection = "taskType = ? and status != ? and status != ? and status != ? and status != ?";
                } else {
                    // The entry file matches exactly and any other entry matches as a prefix
                    // through like with a trailing %. For example, {file, image} builds (fileType
                    // = ? or fileType like ?) bound to file and image%, while {image} alone builds
                    // fileType like ? bound to image%.
                    StringBuilder like = new StringBuilder();
                    if(fileTypes.length > 1){
                        like.append("(");
                        if (fileTypes[0].equals("file")) {
                            like.append("fileType = ");
                        } else {
                            like.append("fileType like ");
                        }
                        for (int i = 0; i < fileTypes.length; i++) {
                            like.append("?");
                            if (!fileTypes[i].equals("file")) {
                                fileTypeArgs.add(fileTypes[i] + "%");
                            } else {
                                fileTypeArgs.add(fileTypes[i]);
                            }
                            // Each term after the first uses like. A later file entry still
                            // matches exactly, because its argument carries no wildcard.
                            if (i < fileTypes.length - 1) {
                                like.append(" or ").append("fileType like ");
                            }
                        }
                        like.append(")");
                    }else if(fileTypes.length == 1 && fileTypes[0].equals("file")){
                        like.append("fileType = ");
                        like.append("?");
                        fileTypeArgs.add(fileTypes[0]);
                    }else{
                        like.append("fileType like ");
                        like.append("?");
                        fileTypeArgs.add(fileTypes[0] + "%");
                    }
                    Log.e(LOG_TAG, "getTransferData like:"+like.toString());
                    selection = "taskType = ? and status != ? and status != ? and status != ? and status != ? and "
                            +like.toString();
                    Log.e(LOG_TAG, "getTransferData selection:"+selection);
                }
            } else {
                // extraSelection is inserted verbatim ahead of the status tests. For autoBackup
                // only the four status values are bound, so the extra clause must carry no
                // placeholders of its own.
                selection = extraSelection + " and status != ? and status != ? and status != ? and status != ?";
                Log.e(LOG_TAG, "getTransferData selection2:"+selection);
            }
        } else {
            selection = "status != ? and status != ? and status != ? and status != ?";
        }
        Log.e(LOG_TAG, "getTransferData selection:"+selection);

        String orderBy = null;
        String[] selectionArgs = null;
        String limitStr = String.valueOf(limit);

        // src is matched with exact casing here, unlike getTabNameByTaskType, which ignores case.
        // autoBackup rows come back in modifyTime order and the others in insertion order by _id.
        switch (src) {
            case "autoBackup":
                if (extraSelection == null) {
                    // Binding order follows the selection text: the taskType value first, then
                    // DONE, FAIL, DELETED and PAUSE for the four status != ? tests.
                    selectionArgs = new String[]{"autoBackup", String.valueOf(TransferStatus.DONE), String.valueOf(TransferStatus.FAIL), String.valueOf(TransferStatus.DELETED), String.valueOf(TransferStatus.PAUSE)};
                } else {
                    selectionArgs = new String[]{String.valueOf(TransferStatus.DONE), String.valueOf(TransferStatus.FAIL), String.valueOf(TransferStatus.DELETED), String.valueOf(TransferStatus.PAUSE)};
                }
                orderBy = "modifyTime";
                break;
            case "upLoad":
                if (extraSelection == null) {
                    selectionArgs = new String[]{"upLoad", String.valueOf(TransferStatus.DONE), String.valueOf(TransferStatus.FAIL), String.valueOf(TransferStatus.DELETED), String.valueOf(TransferStatus.PAUSE)};
                }
                orderBy = "_id";
                break;
            case "Download":
                if (extraSelection == null) {
                    // The download selection has no taskType placeholder, so only the four status
                    // values are bound.
                    selectionArgs = new String[]{String.valueOf(TransferStatus.DONE), String.valueOf(TransferStatus.FAIL), String.valueOf(TransferStatus.DELETED), String.valueOf(TransferStatus.PAUSE)};
                }
                orderBy = "_id";
                break;
        }

        // File-type arguments go after the status arguments because the file-type clause is the
        // last part of the selection. With {image, video}, six values follow the taskType value.
        if (!fileTypeArgs.isEmpty()) {
            List<String> allArgs = new ArrayList<>();
            if (selectionArgs != null) {
                allArgs.addAll(Arrays.asList(selectionArgs));
            }
            allArgs.addAll(fileTypeArgs);
            selectionArgs = allArgs.toArray(new String[0]);
        }

        // The limit string is applied by SQLite after ordering, so the caller gets the first limit
        // rows in that order.
        Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, orderBy, limitStr);
        if (cursor.moveToFirst()) {
            do {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d(LOG_TAG, "getTransferData end:" + transferDataList);
        return transferDataList;
    }

    /**
     * Lists finished transfers that have not been reported yet: status DONE, reportStatus not 1
     * and a non-empty nasFileId, oldest first by _id. updateNotifyStatus takes a row out of this
     * list, and updateForRetransfer puts reportStatus back to 0.
     */
    public List<TransferData> getTransferDataForNotify(String src, String userId, String nasIp, String nasServerId) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> transferDataList = new ArrayList<>();
        if (!tableExists(db, tableName)) {
            return transferDataList;
        }
        Log.d(LOG_TAG, "table: " + tableName + " exist");

        // The arguments are bound as text. Because status and reportStatus have integer affinity,
        // SQLite converts them to numbers before comparing, so 1 matches a stored 1.
        String selection = "status = ? and reportStatus != ? and nasFileId IS NOT NULL and nasFileId != ''";
        String[] selectionArgs = new String[]{String.valueOf(TransferStatus.DONE), "1"};
        String orderBy = "_id";
        String[] columns = null;
        Log.d(LOG_TAG, "columns = " + Arrays.toString(columns));
        Log.d(LOG_TAG, "selection = " + selection);
        Log.d(LOG_TAG, "selectionArgs = " + Arrays.toString(selectionArgs));
        Log.d(LOG_TAG, "orderBy = " + orderBy);

        // 执行查询
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, null, null,orderBy);

        if (cursor.moveToFirst()) {
            do {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            } while (cursor.moveToNext());
        }
        Log.d(LOG_TAG, "list length = " + transferDataList.size());
        cursor.close();
        return transferDataList;
    }

    /**
     * statusFilter actually carries album values. The query is taskType = src and (albums = ? or
     * ...) with one placeholder per entry, returning at most count rows. The list must not be
     * empty, since entry 0 is read unconditionally.
     */
    public List<TransferData> getTransferDataByAlbum(String src, String userId, String nasIp, String nasServerId, int count, List<String> statusFilter) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> transferDataList = new ArrayList<>();
        if (!tableExists(db, tableName)) {
            return transferDataList;
        }
        Log.d(LOG_TAG, "table: " + tableName + " exist");

        String selection = "taskType = ?";
        final int statusFilterSize = statusFilter.size();
        String[] selectionArgs = new String[statusFilterSize + 1];
        String limit = String.valueOf(count);

        // Slot 0 holds the task type, so album k is bound to slot k+1. With src autoBackup and
        // albums {A, B}, the arguments are [autoBackup, A, B].
        selectionArgs[0] = src;
        selectionArgs[1] = statusFilter.get(0);
        selection += " and ( albums = ?";
        for (int i = 1; i < statusFilter.size(); i++) {
            selection += " or albums = ?";
            selectionArgs[i + 1] = statusFilter.get(i);
        }
        selection += " )";

        Log.d(LOG_TAG, "getTransferDataByAlbum selection:" + selection);
        Log.d(LOG_TAG, "getTransferDataByAlbum selectionArgs:" + Arrays.toString(selectionArgs));

        Cursor cursor = null; 
        try {
            cursor = db.query(tableName, null, selection, selectionArgs, null, null, null, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor.moveToFirst()) {
            do {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        Log.d(LOG_TAG, "getTransferDataByAlbum end:" + transferDataList);
        return transferDataList;
    }

    /**
     * Returns the rows whose originalFilePath matches regexp, keyed by that path; when several
     * rows share a path, the last one read wins. A query error is logged, and the map built so far
     * is returned.
     */
    public Map<String, TransferData> getTransferDataByRegexp(String src, String userId, String nasIp, String nasServerId, String regexp) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        Map<String, TransferData> transferDataMap = new HashMap<>();
        if (!tableExists(db, tableName)) {
            return transferDataMap;
        }
        Log.d(LOG_TAG, "getTransferDataByRegexp table: " + tableName + " exists");

        String selection = "originalFilePath REGEXP ?";
        String[] selectionArgs = new String[]{regexp};

        try (Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataMap.put(data.originalFilePath, data);
            }
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error querying database", e);
        } finally {
            Log.d(LOG_TAG, "getTransferDataByRegexp end:");
        }
        return transferDataMap;
    }

    /**
     * Returns up to expectedLength rows whose fileType starts with fileType, in unspecified table
     * order. Any exception is logged and the rows already read are returned.
     */
    public List<TransferData> getTransferDataByType(String src, String userId, String nasIp, String nasServerId, String fileType, int expectedLength) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> transferDataList = new ArrayList<>();
        if (!tableExists(db, tableName)) {
            Log.d(LOG_TAG, "getTransferDataByType db not exist");
            return transferDataList;
        }
        Log.d(LOG_TAG, "getTransferDataByType table: " + tableName + " exists");

        String selection = "fileType LIKE ?";
        String[] selectionArgs = new String[]{fileType + "%"};
        String limit = String.valueOf(expectedLength);

        try (Cursor cursor = db.query(tableName, null, selection, selectionArgs, null, null, null, limit)) {
            while (cursor.moveToNext()) {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error querying database", e);
        }
        Log.d(LOG_TAG, "getTransferDataByType end: list size = " + transferDataList.size());
        return transferDataList;
    }

    /**
     * Applies the same values to every record inside one transaction. Rows are matched by
     * nasFileId for download sources and by originalFilePath otherwise, so every row sharing that
     * key is updated. An exception skips setTransactionSuccessful, so endTransaction rolls back
     * the whole batch and the error is only logged.
     */
    public final void updateRecords(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList, ContentValues values) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();

        Log.d(LOG_TAG, "updateCV start transaction");
        db.beginTransaction();
        try {
            for (TransferData data : dataList) {
                String where;
                String[] whereArgs;
                String key;
                if (NASBaseTask.isDownload(src)) {
                    where = "nasFileId = ?";
                    // String.valueOf turns a null id into the text null, so such a record updates
                    // only rows whose key holds that literal text.
                    whereArgs = new String[]{String.valueOf(data.nasFileId)};
                    key = data.nasFileId;
                } else {
                    where = "originalFilePath = ?";
                    whereArgs = new String[]{String.valueOf(data.originalFilePath)};
                    key = data.originalFilePath;
                }
                Log.d(LOG_TAG, "before updateCV");
                int res = db.update(tableName, values, where, whereArgs);
                Log.d(LOG_TAG, "updateCV res:" + res + "--key:" + key);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            db.endTransaction();
            Log.d(LOG_TAG, "updateCV end transaction");
        }
    }

    /**
     * Sets status on rows whose column key equals value. fail is written only for the FAIL status,
     * so other transitions keep the previous fail count. key is pasted into the SQL as a column
     * name and must therefore be a real column, such as nasFileId or originalFilePath.
     */
    public void updateStatus(String src, String userId, String nasIp, String nasServerId, String key, String value, int status, int fail) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        if (status == TransferStatus.FAIL) {
            values.put("fail", fail);
        }
        int res = db.update(getTabNameByTaskType(src, userId, nasIp, nasServerId), values, key + " = ?", new String[]{value});
        Log.d(LOG_TAG, "updateStatus key:" + key + "--update:" + res);
    }

    /**
     * Sets status and modifyTime together in one updateRecords transaction. For autoBackup, the
     * new modifyTime also moves the row within getTransferData's ordering.
     */
    public void updateStatusAndModifyTime(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList, int status, String modifyTime) {
        Log.d(LOG_TAG, "updateStatusAndModifyTime status = " + status + ", modifyTime = " + modifyTime);
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("modifyTime", modifyTime);
        updateRecords(src, userId, nasIp, nasServerId, dataList, values);
    }


    /**
     * Records transfer progress on rows whose column key equals value. A rate of -1 leaves the
     * stored rate alone, and any other rate is stored as text. For example, rate 2048 writes 2048
     * alongside transferSize, startTime and fileSize, while rate -1 writes only those three.
     */
    public void updateTransferSize(String src, String userId, String nasIp, String nasServerId, String key, String value, String fileSizeStr, String transferSize, String startTime, long rate) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("transferSize", transferSize);
        values.put("startTime", startTime);
        values.put("fileSize", fileSizeStr);
        if (rate != -1) {
            values.put("rate", String.valueOf(rate));
        }
        int res = db.update(getTabNameByTaskType(src, userId, nasIp, nasServerId), values, key + " = ?", new String[]{value});
        Log.d(LOG_TAG, "updateTransferSize value:" + value + "--update:" + res + "--key:" + key);
    }

    /**
     * Writes each record's nasFileId onto rows matching its originalFilePath, one statement per
     * record and without a transaction. A failure partway through leaves the earlier updates
     * applied.
     */
    public void updateNasFileIdData(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (TransferData data : dataList) {
            ContentValues values = new ContentValues();
            values.put("nasFileId", data.nasFileId);
            int res = db.update(getTabNameByTaskType(src, userId, nasIp, nasServerId), values, "originalFilePath = ?", new String[]{String.valueOf(data.originalFilePath)});
            Log.d(LOG_TAG, "updateNasFileIdData:" + res + "--path:"+data.originalFilePath);
        }
    }

    /**
     * Fills metadata columns only from fields that are non-empty, so blank values never overwrite
     * stored ones. Rows are matched by originalFilePath, and the queue is iterated weakly
     * consistently, so records added concurrently may or may not be included.
     */
    public void updateUploadMissingData(String src, String userId, String nasIp, String nasServerId, ConcurrentLinkedQueue<TransferData> dataList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (TransferData data : dataList) {
            ContentValues values = new ContentValues();
            if(!TextUtils.isEmpty(data.aiLabel)){
                values.put("aiLabel", data.aiLabel);
            }
            if(!TextUtils.isEmpty(data.nasfileName)){
                values.put("nasfileName", data.nasfileName);
            }
            if(!TextUtils.isEmpty(data.videoTime)){
                values.put("videoTime", data.videoTime);
            }
            if(!TextUtils.isEmpty(data.shootingTime)){
                values.put("shootingTime", data.shootingTime);
            }
            if(!TextUtils.isEmpty(data.shootingLocation)){
                values.put("shootingLocation", data.shootingLocation);
            }

            int res = db.update(getTabNameByTaskType(src, userId, nasIp, nasServerId), values, "originalFilePath = ?", new String[]{String.valueOf(data.originalFilePath)});
            Log.d(LOG_TAG, "updateNasFileIdData:" + res + "--path:"+data.originalFilePath);
        }
    }

    /**
     * Marks rows with this nasFileId as reported. The Boolean is bound as 1, which removes them
     * from getTransferDataForNotify until updateForRetransfer resets the flag.
     */
    public void updateNotifyStatus(String src, String userId, String nasIp, String nasServerId, String nasFileId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("reportStatus", true);

        int rowsAffected = db.update(getTabNameByTaskType(src, userId, nasIp, nasServerId), values, "nasFileId = ?", new String[]{nasFileId});

        if (rowsAffected > 0) {
            Log.d(LOG_TAG, "updateNotifyStatus: Successfully updated."+nasFileId);
        } else {
            Log.d(LOG_TAG, "updateNotifyStatus: Failed to update.");
        }
    }

    /**
     * Sets one status on every listed record in a single updateRecords transaction.
     */
    public void updateTransferListStatus(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList, int status) {
        Log.d(LOG_TAG, "updateTransferListStatus status:" + status + ", listlen: " +dataList.size());
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateRecords(src, userId, nasIp, nasServerId, dataList, values);
    }

    /**
     * Removes rows, or soft-deletes them by setting status DELETED, inside one transaction.
     * Download rows match on nasFileId. For other sources, a permanent delete uses nasFileId when
     * it is non-empty and originalFilePath otherwise, and a soft delete always uses
     * originalFilePath. An exception propagates after endTransaction rolls back the batch.
     */
    public void deleteTransferData(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList, boolean isPermanentDelete) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tableExists(db, tableName)) {
            Log.d(LOG_TAG, "deleteTransferData return");
            return;
        }
        db.beginTransaction();

        try {
        for(TransferData data : dataList){
                if (NASBaseTask.isDownload(src)) {
                    if (isPermanentDelete) {
                        int res = db.delete(tableName, "nasFileId = ?", new String[]{String.valueOf(data.nasFileId)});
                        Log.d(LOG_TAG, "deleteTransferData delete:" + data.nasFileId + "--res:" + res);
                    }  else {
                        ContentValues values = new ContentValues();
                        values.put("status", TransferStatus.DELETED);
                        db.update(tableName, values, "nasFileId = ?", new String[]{String.valueOf(data.nasFileId)});
                    }
                } else {
                    if (isPermanentDelete) {
                        int res ;
                        // Deleting by nasFileId removes only rows carrying that id, leaving other
                        // rows for the same path, which the upload table may hold, in place.
                        if(!TextUtils.isEmpty(data.nasFileId)){
                            res = db.delete(tableName, "nasFileId = ?", new String[]{data.nasFileId});
                            Log.d(LOG_TAG, "deleteTransferData nasFileId--res:" + res+ "--nasFileId:"+data.nasFileId);
                        }else{
                            res =  db.delete(tableName, "originalFilePath = ?", new String[]{String.valueOf(data.originalFilePath)});
                        }
                        Log.d(LOG_TAG, "deleteTransferData delete:" + data.originalFilePath + "--res:" + res+ "--nasFileId:"+data.nasFileId);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("status", TransferStatus.DELETED);
                        int res = db.update(tableName, values, "originalFilePath = ?", new String[]{String.valueOf(data.originalFilePath)});
                        Log.d(LOG_TAG, "deleteTransferData data:" + data+"--re:"+res);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears a table in one transaction. Rows with a status numerically below DONE are removed,
     * DONE rows are kept but marked DELETED, and rows with any higher status stay as they are.
     */
    public void deleteAllByType(String src, String userId, String nasIp, String nasServerId) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tableExists(db, tableName)) {
            Log.d(LOG_TAG, "deleteTransferData return");
            return;
        }
        db.beginTransaction();

        try {
            int res1 = db.delete(tableName, "status < ?", new String[]{String.valueOf(TransferStatus.DONE)});
            Log.d(LOG_TAG, "deleteTransferData delete all taskType = " + src + "--res1 = " + res1);

            ContentValues values = new ContentValues();
            values.put("status", TransferStatus.DELETED);
            int res2 = db.update(tableName, values, "status = ?", new String[]{String.valueOf(TransferStatus.DONE)});
            Log.d(LOG_TAG, "deleteTransferData update all taskType = " + src + "--res2 = " + res2);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets the listed records to WAIT with fileSize, rate and reportStatus set to 0.
     * getTransferData then picks them up again, and once they reach DONE they are reported again
     * through getTransferDataForNotify.
     */
    public void updateForRetransfer(String src, String userId, String nasIp, String nasServerId, List<TransferData> dataList) {
        Log.d(LOG_TAG, "updateForRetransfer");
        ContentValues values = new ContentValues();
        values.put("status", TransferStatus.WAIT);
        values.put("fileSize", "0");
        values.put("rate", "0");
        values.put("reportStatus", 0);
        updateRecords(src, userId, nasIp, nasServerId, dataList, values);
    }

    /**
     * Moves every PAUSE or FAIL row to WAIT in one statement, making them visible to
     * getTransferData again.
     */
    public void resumeAllByType(String src, String userId, String nasIp, String nasServerId) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tableExists(db, tableName)) {
            Log.d(LOG_TAG, "resumeAllByType return");
            return;
        }
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("status", TransferStatus.WAIT);
            String selection = "status = ? or status = ?";
            String[] selectionArgs = {String.valueOf(TransferStatus.PAUSE), String.valueOf(TransferStatus.FAIL)};
            int res = db.update(tableName, values, selection, selectionArgs);
            Log.d(LOG_TAG, "resumeAllByType update all taskType = " + src + "--res = " + res);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves WAIT rows and then DOING rows to PAUSE inside one transaction, so either both changes
     * commit or neither does. getTransferData then excludes them until resumeAllByType sets them
     * back to WAIT.
     */
    public void pauseAllByType(String src, String userId, String nasIp, String nasServerId) {
        String tableName = getTabNameByTaskType(src, userId, nasIp, nasServerId);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!tableExists(db, tableName)) {
            Log.d(LOG_TAG, "pauseAllByType return");
            return;
        }
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("status", TransferStatus.PAUSE);

            String selection1 = "status = ?";
            String[] selectionArgs1 = {String.valueOf(TransferStatus.WAIT)};
            int res1 = db.update(tableName, values, selection1, selectionArgs1);
            Log.d(LOG_TAG, "pauseAllByType taskType = " + src + "--res1 = " + res1);

            String selection2 = "status = ?";
            String[] selectionArgs2 = {String.valueOf(TransferStatus.DOING)};
            int res2 = db.update(tableName, values, selection2, selectionArgs2);
            Log.d(LOG_TAG, "pauseAllByType taskType = " + src + "--res2 = " + res2);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs caller-supplied SQL as given, with no bound arguments and no table-existence check, and
     * passes each result row to copyFromCursor. A missing table makes rawQuery throw instead of
     * returning an empty list.
     */
    public List<TransferData> queryDatabase1(String querySql) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery(querySql, null);
        List<TransferData> transferDataList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return transferDataList;
    }

    /**
     * Queries one account table directly: suffix is used as the table suffix and deviceId fills
     * the nasServerId position, bypassing getTabNameByTaskType. A missing table yields an empty
     * list.
     */
    public List<TransferData> queryDatabase2(String suffix, String userId, String nasIp, String deviceId, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        String tableName = buildTableName(userId, nasIp, deviceId, suffix);
        Log.d(LOG_TAG, "tableName = " + tableName);
        Log.d(LOG_TAG, "queryDatabase2 selection:"+selection+", selectionArgs:"+selectionArgs);

        SQLiteDatabase db = helper.getWritableDatabase();
        List<TransferData> transferDataList = new ArrayList<>();
        if (!tableExists(db, tableName)) {
            return transferDataList;
        }
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                TransferData data = TransferData.copyFromCursor(cursor);
                transferDataList.add(data);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return transferDataList;
    }

    /**
     * Hands out the shared writable connection. Closing it has the same effect as closeDatabase,
     * but without that method's activity and running-task checks.
     */
    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * 根据任务类型返回对应的表名
     */
    public String getTabNameByTaskType(String src, String userId, String nasIp, String nasServerId) {
        // The comparison ignores case, so upLoad and autoBackup in any casing share the upload
        // table. Every other value, including null, maps to the download table.
        String type = "upLoad".equalsIgnoreCase(src) || "autoBackup".equalsIgnoreCase(src) ? UPLOAD_TYPE : DOWNLOAD_TYPE;
        return buildTableName(userId, nasIp, nasServerId, type);
    }
}
