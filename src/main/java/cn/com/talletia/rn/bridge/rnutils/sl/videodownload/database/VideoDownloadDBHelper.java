/*
 * Keeps video download records in a local SQLite table, one row per VideoBean, and reads them back
 * for one device at a time. Callers insert, update or delete beans through the public methods.
 * Each method opens the database, runs its statements and closes it again, all under the instance
 * lock, so calls on one helper instance never interleave. convertObject turns a bean into column
 * values with the device id AES-encoded, and query encodes the requested device id the same way to
 * match rows, then rebuilds beans from the cursor. A schema version change is handled by dropping
 * and recreating the table.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.videodownload.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.aes.AESHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.videodownload.bean.VideoBean;

import com.tencent.mars.xlog.Log;

import java.util.ArrayList;

public class VideoDownloadDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "VideoDownloadDBHelper";

    //数据库名
    private static final String TABLE_NAME = "rnvideodownload";
    //数据库版本
    private static final int DATABASE_VERSION = 4;
    //字段名
    private static final String _ID = "id";//id号
    /**
     * Stored AES-encoded, never as the plain id, and query selects rows by that encoded value.
     */
    private static final String DEV_ID = "devId";//设备的名称
    private static final String VIDEO_ID = "videoId"; // 传过来的videoId
    private static final String VIDEO_TYPE = "videoType";//传过来的videoType
    private static final String VIDEO_DOWNLOAD_PATH = "videoDownloadPath";//视频下载保存地址
    private static final String ES_VIDEO_PATH = "esVideoPath";//hap中视频保存地址
    private static final String DOWNLOAD_TIME = "downloadTime";//下载时间
    private static final String DOWNLOAD_STATUS = "downloadState";//下载的状态
    private static final String LAST_DOWNLOAD_STATUS = "lastDownloadState";//上次下载的状态
    private static final String DOWNLOAD_PROGRESS = "downloadProgress";//下载的进度
    private static final String LAST_DOWNLOAD_PROGRESS = "lastDownloadProgress";//上次下载的进度
    private static final String DOWNLOAD_VIDEO_SIZE = "downloadVideoSize";//视频总长度
    private static final String START_TIME = "startTime";//查询起始时间
    private static final String URL_TYPE = "urlType";//视频下载地址类型
    private static final String URL_INTERFACE = "urlInterface";//视频下载地址接口
    private static final String ETH_MAC = "ethMac";//设备标识
    private static final String PIC_URL = "picUrl";//图片下载地址
    private static final String PIC_DOWNLOAD_PATH = "picDownloadPath";//图片下载路径
    private static final String PIC_ENCRYPT_MODE = "picEncryptMode";//图片加密方式
    private static final String PIC_SESSION_KEY = "picSessionKey";//图片会话密钥
    /**
     * Stored as INTEGER 1 or 0 and read back as true for any non-zero value.
     */
    private static final String PIC_IS_DOWNLOADED = "picIsDownloaded";//图片是否下载成功过


    public void delete(VideoBean videoBean) {
        synchronized (this) {
            Log.d(TAG, "delete");

            try (SQLiteDatabase db = getWritableDatabase()) {
                // Matches on videoId alone, so every row with that videoId is removed, whatever
                // its devId.
                db.delete(TABLE_NAME, VIDEO_ID + "=?", new String[]{videoBean.getVideoId()});
            } catch (Exception e) {
                // Failures, including a null bean, are only printed, and the caller gets no
                // signal.
                e.printStackTrace();
            }
        }
    }

    public void deleteList(ArrayList<VideoBean> videoBeanList) {
        synchronized (this) {
            Log.d(TAG, "deleteList");

            try (SQLiteDatabase db = getWritableDatabase()){
                // The whole batch runs in one transaction: if any delete throws, the success mark
                // is never set and endTransaction rolls back every delete in the batch. An empty
                // list commits nothing.
                db.beginTransaction();
                try {
                    for (VideoBean videoBean : videoBeanList) {
                        db.delete(TABLE_NAME, VIDEO_ID + "=?", new String[]{videoBean.getVideoId()});
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void insert(VideoBean videoBean) {
        synchronized (this) {
            Log.d(TAG, "insert");

            try (SQLiteDatabase db = getWritableDatabase()){
                // If convertObject returned empty values, Android's insert with a null
                // nullColumnHack fails. It logs the failure and returns -1 rather than throwing,
                // and that result is ignored here.
                db.insert(TABLE_NAME, null, convertObject(videoBean));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void insertList(ArrayList<VideoBean> videoBeanList) {
        synchronized (this) {
            Log.d(TAG, "insertList");

            try (SQLiteDatabase db = getWritableDatabase()){
                db.beginTransaction();
                try {
                    for (VideoBean videoBean : videoBeanList) {
                        // insert reports a failed row by returning -1 instead of throwing, so one
                        // bad bean, for instance one with an empty devId, does not roll back the
                        // rest of the batch.
                        db.insert(TABLE_NAME, null, convertObject(videoBean));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // On any upgrade, every row is discarded rather than migrated, and queries return nothing
        // until beans are inserted again.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * 转换videoBean
     */
    private ContentValues convertObject(VideoBean videoBean) {
        // The lock is re-entrant and the public callers already hold it, so this nested block does
        // not stall them.
        synchronized (this) {
            Log.d(TAG, "coverObject");
            ContentValues values = new ContentValues();
            String devId = videoBean.getDevId();
            // Without a devId the row could never be found by query, so an empty ContentValues is
            // returned and the caller's insert or update gets no columns.
            if (TextUtils.isEmpty(devId)) {
                Log.e(TAG, "coverObject: devId is empty, so return");
                return values;
            }
            // query applies the same encoding, so a row is found only if encode gives the same
            // string for the same devId at write time and at read time.
            String encodeDevId = AESHelper.encode(devId);
            if (TextUtils.isEmpty(encodeDevId)) {
                Log.e(TAG, "coverObject: or encodeDevId is empty, so return");
                return values;
            }
            values.put(DEV_ID, encodeDevId);
            values.put(VIDEO_ID, videoBean.getVideoId());
            values.put(VIDEO_TYPE, videoBean.getVideoType());
            String videoDownloadPath = videoBean.getVideoDownloadPath();
            values.put(VIDEO_DOWNLOAD_PATH, videoDownloadPath);
            String ESVideoPath = videoBean.getESVideoPath();
            values.put(ES_VIDEO_PATH, ESVideoPath);
            values.put(DOWNLOAD_TIME, videoBean.getDownloadTime());
            values.put(DOWNLOAD_STATUS, videoBean.getDownloadState());
            values.put(LAST_DOWNLOAD_STATUS, videoBean.getLastDownloadState());
            values.put(DOWNLOAD_PROGRESS, videoBean.getDownloadProgress());
            values.put(LAST_DOWNLOAD_PROGRESS, videoBean.getLastDownloadProgress());
            values.put(DOWNLOAD_VIDEO_SIZE, videoBean.getDownloadVideoSize());
            values.put(START_TIME, videoBean.getStartTime());
            values.put(URL_TYPE, videoBean.getUrlType());
            values.put(URL_INTERFACE, videoBean.getUrlInterface());
            values.put(ETH_MAC, videoBean.getEthMac());
            values.put(PIC_URL, videoBean.getPicUrl());
            values.put(PIC_DOWNLOAD_PATH, videoBean.getPicDownloadPath());
            values.put(PIC_ENCRYPT_MODE, videoBean.getPicEncryptMode());
            values.put(PIC_SESSION_KEY, videoBean.getPicSessionKey());
            // SQLite has no boolean column, so the flag becomes 1 or 0.
            values.put(PIC_IS_DOWNLOADED, videoBean.isPicIsDownloaded() ? 1 : 0);
            return values;
        }
    }

    public VideoDownloadDBHelper(Context context) {
        // The null cursor factory selects the default cursors.
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS makes a repeated call harmless, as when onUpgrade calls this right after
        // the drop. SQLite fills the id column itself, because convertObject never sets it.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "   //表名
                + TABLE_NAME + "("                      //各个列名和对应数据类型
                + _ID + " INTEGER primary key autoincrement,"  //id号
                + DEV_ID + " TEXT,"    //设备id
                + VIDEO_ID + " TEXT,"  //传过来的VideoId
                + VIDEO_TYPE + " INTEGER,"  //传过来的videoType
                + VIDEO_DOWNLOAD_PATH + " TEXT," // 视频下载保存地址
                + ES_VIDEO_PATH + " TEXT," //hap中的地址
                + DOWNLOAD_TIME + " INTEGER," // 下载时间
                + DOWNLOAD_STATUS + " INTEGER," // 下载的状态
                + LAST_DOWNLOAD_STATUS + " INTEGER," // 上次下载的状态
                + DOWNLOAD_PROGRESS + " INTEGER," //下载的进度
                + LAST_DOWNLOAD_PROGRESS + " INTEGER," //上次下载的进度
                + DOWNLOAD_VIDEO_SIZE + " INTEGER," //视频总长度
                + START_TIME + " INTEGER," //查询的起始时间
                + URL_TYPE + " TEXT," //URL类型
                + URL_INTERFACE + " TEXT," //URL接口地址
                + ETH_MAC + " TEXT," //mac
                + PIC_URL + " TEXT," //picUrl
                + PIC_DOWNLOAD_PATH + " TEXT," //picDownloadPath
                + PIC_ENCRYPT_MODE + " INTEGER," //picEncryptMode
                + PIC_SESSION_KEY + " TEXT," //picSessionKey
                + PIC_IS_DOWNLOADED + " INTEGER" //picIsDownloaded
                + ")");
    }

    public void update(VideoBean videoBean) {
        synchronized (this) {
            Log.d(TAG, "update");

            try (SQLiteDatabase db = getWritableDatabase()){
                // Overwrites every column of each row whose videoId matches, devId included. It
                // never inserts, so an unknown videoId changes nothing. If convertObject returned
                // empty values, update throws IllegalArgumentException, which the catch below only
                // prints.
                db.update(TABLE_NAME, convertObject(videoBean), VIDEO_ID + "=?", new String[]{videoBean.getVideoId()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据devId查询所有videoBean
     *
     * @param devId 设备id
     */
    @SuppressLint("Range")
    public ArrayList<VideoBean> query(String devId) {
        synchronized (this) {
            Log.d(TAG, "query");
            ArrayList<VideoBean> videoBeans = new ArrayList<VideoBean>();
            // An empty devId returns an empty list at once, without opening the database.
            if (TextUtils.isEmpty(devId)) {
                Log.e(TAG, "query: devId is empty, so return");
                return videoBeans;
            }
            String encodeDevId = AESHelper.encode(devId);
            if (TextUtils.isEmpty(encodeDevId)) {
                Log.e(TAG, "query: encodeDevId is empty, so return");
                return videoBeans;
            }
            String selection = DEV_ID + " = ?";//条件
            String[] selectionArgs = new String[]{encodeDevId};//条件具体的值
            // An exception while reading lands in the outer catch, and any beans built before the
            // failure are still returned.
            try (SQLiteDatabase db = getReadableDatabase()){
                try (Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null)) {
                    if (cursor == null || cursor.getCount() <= 0) {
                        return videoBeans;
                    }
                    while (cursor.moveToNext()) {
                        VideoBean videoBean = new VideoBean();
                        // The caller's plain devId is set instead of decoding the stored column,
                        // since the row was selected by its encoded form.
                        videoBean.setDevId(devId);
                        // getColumnIndex returns -1 for an unknown column, which the SuppressLint
                        // on this method silences. Every name read here exists in the schema built
                        // by onCreate.
                        videoBean.setVideoId(cursor.getString(cursor.getColumnIndex(VIDEO_ID)));
                        videoBean.setVideoType(cursor.getInt(cursor.getColumnIndex(VIDEO_TYPE)));
                        videoBean.setVideoDownloadPath(cursor.getString(cursor.getColumnIndex(VIDEO_DOWNLOAD_PATH)));
                        videoBean.setESVideoPath(cursor.getString(cursor.getColumnIndex(ES_VIDEO_PATH)));
                        // Times and sizes are read as long so that values beyond the int range
                        // survive the round trip.
                        videoBean.setDownloadTime(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_TIME)));
                        videoBean.setDownloadState(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS)));
                        videoBean.setLastDownloadState(cursor.getInt(cursor.getColumnIndex(LAST_DOWNLOAD_STATUS)));
                        videoBean.setDownloadProgress(cursor.getInt(cursor.getColumnIndex(DOWNLOAD_PROGRESS)));
                        videoBean.setLastDownloadProgress(cursor.getInt(cursor.getColumnIndex(LAST_DOWNLOAD_PROGRESS)));
                        videoBean.setDownloadVideoSize(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_VIDEO_SIZE)));
                        videoBean.setStartTime(cursor.getLong(cursor.getColumnIndex(START_TIME)));
                        videoBean.setUrlType(cursor.getString(cursor.getColumnIndex(URL_TYPE)));
                        videoBean.setUrlInterface(cursor.getString(cursor.getColumnIndex(URL_INTERFACE)));
                        videoBean.setEthMac(cursor.getString(cursor.getColumnIndex(ETH_MAC)));
                        videoBean.setPicUrl(cursor.getString(cursor.getColumnIndex(PIC_URL)));
                        videoBean.setPicDownloadPath(cursor.getString(cursor.getColumnIndex(PIC_DOWNLOAD_PATH)));
                        videoBean.setPicEncryptMode(cursor.getInt(cursor.getColumnIndex(PIC_ENCRYPT_MODE)));
                        videoBean.setPicSessionKey(cursor.getString(cursor.getColumnIndex(PIC_SESSION_KEY)));
                        videoBean.setPicIsDownloaded(cursor.getInt(cursor.getColumnIndex(PIC_IS_DOWNLOADED)) != 0);
                        videoBeans.add(videoBean);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return videoBeans;
        }
    }

}
