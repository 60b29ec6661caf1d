/*
 * Maps video file paths to cover image paths in a SQLite table, matching rows on the plain video
 * path. Every method works through one database handle opened when the object is built, under the
 * instance lock, and prints and swallows exceptions, so callers get no failure signal. The list
 * variants run all their deletes or inserts in one transaction, so either all of them commit or
 * none do. convertObject builds the column values used by insert and update. A version change
 * drops and recreates the table.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.coverload.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.com.talletia.rn.bridge.rnutils.sl.coverload.bean.CoverBean;

import com.tencent.mars.xlog.Log;

import java.util.ArrayList;

/**
 * 视频封面SQL增删查改类
 */
public class VideoCoverLoadDBHelper extends SQLiteOpenHelper
{
  private static final String COVER_PATH = "coverPath";

  private static final int DATABASE_VERSION = 1;

  private static final String TABLE_NAME = "videocoverload";

  private static final String TAG = "VideoCoverLoadDBHelper";

  private static final String VIDEO_PATH = "videoPath";

  private static final String _ID = "id";

  /**
   * Field initializers run after the super constructor returns, so the helper is fully set up
   * before this opens the database. The same handle also serves all the writes below.
   */
  private final SQLiteDatabase db = getReadableDatabase();

  public VideoCoverLoadDBHelper(Context context)
  {
    super(context, TABLE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Both insert and update write videoPath and coverPath together; a null getter value is stored
   * as SQL NULL.
   */
  private ContentValues convertObject(CoverBean coverBean)
  {
    synchronized (this) {
      Log.d(TAG, "coverObject");
      ContentValues map = new ContentValues();
      map.put(VIDEO_PATH, coverBean.getVideoPath());
      map.put(COVER_PATH, coverBean.getCoverPath());
      return map;
    }
  }

  public void delete(CoverBean coverBean)
  {
    synchronized (this) {
      Log.d(TAG, "delete");
      String whereClause = VIDEO_PATH + "=?";
      try {
        // Removes every row with this video path, not just one.
        db.delete(TABLE_NAME, whereClause, new String[] {coverBean.getVideoPath()});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void deleteList(ArrayList<CoverBean> coverBeanList)
  {
    synchronized (this) {
      Log.d(TAG, "deleteList");
      String whereClause = VIDEO_PATH + "=?";
      try {
        // If any delete throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // the whole batch. Example: with three beans where the second delete fails, none of the
        // three rows are removed.
        db.beginTransaction();
        try {
          for (CoverBean coverBean : coverBeanList) {
            db.delete(TABLE_NAME, whereClause, new String[] {coverBean.getVideoPath()});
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

  public void insert(CoverBean coverBean)
  {
    synchronized (this) {
      Log.d(TAG, "insert");
      try {
        // No existence check is made, so inserting the same video path twice leaves two rows, and
        // queryCoverPath then returns the first of them.
        db.insert(TABLE_NAME, null, convertObject(coverBean));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void insertList(ArrayList<CoverBean> coverBeanList)
  {
    synchronized (this) {
      Log.d(TAG, "insertList");
      try {
        db.beginTransaction();
        try {
          for (CoverBean coverBean : coverBeanList) {
            // As in deleteList, a failure on any bean rolls back every insert in the list.
            db.insert(TABLE_NAME, null, convertObject(coverBean));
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

  @SuppressLint("Range")
  public String queryCoverPath(String videoPath){
    synchronized (this){
      Log.d(TAG, "query");
      String coverPath = null;
      String selection = VIDEO_PATH + " = ?";
      String[] args = {videoPath};
      // Only the cursor is closed here; the shared db handle stays open. Returns the first
      // matching row's cover path, or null when nothing matches or an exception occurs.
      try (Cursor cursor = db.query(TABLE_NAME, null, selection, args, null, null, null)){
        if (cursor != null && cursor.moveToFirst()) {
          coverPath = cursor.getString(cursor.getColumnIndexOrThrow(COVER_PATH));
        }
      } catch (Exception ex){
        ex.printStackTrace();
      }
      return coverPath;
    }
  }

  public void update(CoverBean coverBean)
  {
    synchronized (this) {
      Log.d(TAG, "update");
      String whereClause = VIDEO_PATH + "=?";
      try {
        // Rewrites all rows with this video path; when none match nothing is written, so a new
        // video needs insert rather than update.
        db.update(TABLE_NAME, convertObject(coverBean), whereClause, new String[] {coverBean.getVideoPath()});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    String INIT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
        + "(" + _ID
        + " INTEGER primary key autoincrement,"
        + VIDEO_PATH + " TEXT,"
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
