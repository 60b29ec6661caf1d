/*
 * Stores one live-cover image path per device in a SQLite table, keeping the device id in
 * AES-encoded form so both queryCoverPath and update encode the incoming id before matching on it.
 * queryCoverPath reads the cover path of the first matching row, or null; update overwrites the
 * path of matching rows and inserts a new row when none matched, so it acts as an upsert. Both
 * methods hold the instance lock and open and close the database inside each call. A version
 * change drops and recreates the table, losing all stored covers.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.aes.AESHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.LiveCoverBean;

import com.tencent.mars.xlog.Log;

/**
 * 直播封面SQL增删查改类
 */
public class LiveCoverLoadDBHelper extends SQLiteOpenHelper
{
  private static final String COVER_PATH = "coverPath";

  private static final int DATABASE_VERSION = 2;

  private static final String DEV_ID = "devId";

  private static final String TABLE_NAME = "liveCoverload";

  private static final String TAG = "VideoCoverLoadDBHelper";

  private static final String _ID = "id";

  public LiveCoverLoadDBHelper(Context context)
  {
    // The database file is named after the table; raising DATABASE_VERSION triggers onUpgrade.
    super(context, TABLE_NAME, null, DATABASE_VERSION);
  }

  public String queryCoverPath(String devId)
  {
    synchronized (this){
      Log.d(TAG, "query");
      if (TextUtils.isEmpty(devId)){
        Log.d(TAG, "query: devId is empty, so return");
        return null;
      }
      String coverPath = null;
      // Rows written by update hold the encoded id, so a lookup only matches if encoding the same
      // id gives the same text it gave at write time.
      String encodeDevId = AESHelper.encode(devId);
      if (TextUtils.isEmpty(encodeDevId)){
        Log.e(TAG, "query: encodeDevId is empty, so return");
        return null;
      }
      String selection = DEV_ID + " = ?";
      String[] args = {encodeDevId};
      // The database is closed at the end of each call, so each call opens it again through the
      // helper.
      try (SQLiteDatabase db = getReadableDatabase()) {
        try (Cursor cursor = db.query(TABLE_NAME, null, selection, args, null, null, null)){
          // When several rows share the id, only the first row's path is read; with no match, or
          // on any exception, null is returned.
          if (cursor != null && cursor.moveToFirst()) {
            coverPath = cursor.getString(cursor.getColumnIndexOrThrow(COVER_PATH));
          }
        }
      } catch (Exception ex){
        ex.printStackTrace();
      }
      return coverPath;
    }
  }

  public void update(LiveCoverBean coverBean){
    synchronized (this){
      Log.d(TAG, "update");
      String devId = coverBean.getDevId();
      String coverPath = coverBean.getCoverPath();
      if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(coverPath)){
        Log.e(TAG, "update: userId, devId, or coverPath is empty, so return");
        return;
      }
      String encodeDevId = AESHelper.encode(devId);
      if (TextUtils.isEmpty(encodeDevId)){
        Log.e(TAG, "update: encodeDevId is empty, so return");
        return;
      }
      ContentValues values = new ContentValues();
      values.put(COVER_PATH, coverPath);
      String selection = DEV_ID + " = ?";
      String[] args = {encodeDevId};
      try (SQLiteDatabase db = getWritableDatabase()) {
        // update reports how many rows changed; zero means this device has no row yet, so one is
        // inserted. Example: the first save for a device inserts a row, and a second save with a
        // new path overwrites that row's coverPath.
        int changeNum = db.update(TABLE_NAME, values, selection, args);
        if (changeNum == 0){
          // The device id is added only for the insert, because an update leaves the existing
          // row's id as it is.
          values.put(DEV_ID, encodeDevId);
          db.insert(TABLE_NAME, null, values);
        }
      } catch (Exception ex){
        ex.printStackTrace();
      }
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    String INIT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
        + "(" + _ID
        + " INTEGER primary key autoincrement,"
        + DEV_ID + " TEXT,"
        + COVER_PATH + " TEXT"
        + ")";
    db.execSQL(INIT_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Stored covers are discarded rather than migrated.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    onCreate(db);
  }
}
