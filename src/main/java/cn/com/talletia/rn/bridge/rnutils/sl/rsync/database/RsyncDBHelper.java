/*
 * Stores per-device rsync settings in an SQLite table keyed by the AES-encoded device id. query
 * finds the row for an id and builds an RsyncBean with the password decoded. update writes the
 * bean's fields, and inserts a new row when no row matches, which keeps one row per encoded id.
 * Both methods synchronize on the helper, so a query and an update through it never interleave.
 * Both return early, with null or no write, when the id or its encoding is empty. A schema version
 * change drops and recreates the table, losing all stored settings.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.rsync.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.com.talletia.rn.bridge.rnutils.sl.aes.AESHelper;
import cn.com.talletia.rn.bridge.rnutils.sl.rsync.bean.RsyncBean;

import com.tencent.mars.xlog.Log;

public class RsyncDBHelper extends SQLiteOpenHelper
{
    private final static String TAG = "RsyncDBHelper";
    
    /**
     * Raising this triggers onUpgrade, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 4;
    
    /**
     * 数据库表名称
     */
    private static final String TABLE_NAME = "rnrsync";
    
    // 设备ID
    private static final String DEV_ID = "devId";
    
    // 设备接入类型
    private static final String DEVICE_ACCESS_TYPE = "deviceAccessType";
    
    // 设备密码
    private static final String PASSWORD = "password";
    
    // 本地TF存储位置
    private static final String LOCAL_TF_STORE_PATH = "localTFStorePath";
    
    // 本地NAS存储位置
    private static final String LOCAL_NAS_STORE_PATH = "localNAStorePath";
    
    // 主键id
    private static final String _ID = "id";
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The table is dropped rather than migrated, so after any version bump each device has no
        // settings until update runs again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
    
    /**
     * 查询
     *
     * @param devId devId
     * @return RsyncBean
     */
    public RsyncBean query(String devId)
    {
        synchronized (this)
        {
            Log.d(TAG, "query");
            if (TextUtils.isEmpty(devId))
            {
                Log.e(TAG, "query: devId is empty, so return");
                return null;
            }
            
            // Rows are keyed by the encoded id, so a lookup finds a row only when encoding the
            // same id yields the same string as it did when the row was written.
            String encodeDevId = AESHelper.encode(devId);
            if (TextUtils.isEmpty(encodeDevId))
            {
                Log.e(TAG, "query: encodeDevId is empty, so return");
                return null;
            }
            
            String[] selectionArgs = new String[]{encodeDevId};
            // With no matching row, or after any exception, the caller gets null, as it expects:
            // a device with no stored rsync settings can't be pulled from.
            RsyncBean rsyncBean = null;
            Cursor cursor;
            
            // The database and the cursor are both closed when the block ends. Any exception,
            // including a missing column from getColumnIndexOrThrow, is printed and null is
            // returned.
            try (SQLiteDatabase db = getReadableDatabase();
                 Cursor cursor2 = db.query(TABLE_NAME, null, DEV_ID + " = ?", selectionArgs, null, null, null))
            {
                cursor = cursor2;
                
                if (cursor != null)
                {
                    // Only the first matching row is read. update keeps one row per encoded id, so
                    // extra rows would be ignored.
                    if (cursor.moveToFirst())
                    {
                        rsyncBean = new RsyncBean();
                        rsyncBean.setDeviceAccessType(
                                cursor.getInt(cursor.getColumnIndexOrThrow(DEVICE_ACCESS_TYPE)));
                        rsyncBean.setPassword(
                                AESHelper.decode(cursor.getString(cursor.getColumnIndexOrThrow(PASSWORD))));
                        rsyncBean.setLocalTFStorePath(
                                cursor.getString(cursor.getColumnIndexOrThrow(LOCAL_TF_STORE_PATH)));
                        rsyncBean.setLocalNASStorePath(
                                cursor.getString(cursor.getColumnIndexOrThrow(LOCAL_NAS_STORE_PATH)));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            return rsyncBean;
        }
    }
    
    /**
     * 更新
     *
     * @param devId      devId
     * @param rsyncBean  RsyncBean
     */
    public void update(String devId, RsyncBean rsyncBean)
    {
        synchronized (this)
        {
            Log.d(TAG, "update");
            if (TextUtils.isEmpty(devId))
            {
                Log.d(TAG, "update: devId is empty, so return");
                return;
            }
            
            String encodeDevId = AESHelper.encode(devId);
            if (TextUtils.isEmpty(encodeDevId))
            {
                Log.e(TAG, "update: encodeDevId is empty, so return");
                return;
            }
            
            ContentValues values = new ContentValues();
            
            values.put(DEVICE_ACCESS_TYPE, rsyncBean.getDeviceAccessType());
            // The password column is set on every update. The paths below are only put when
            // non-empty, so an update with an empty path keeps the stored path.
            values.put(PASSWORD, AESHelper.encode(rsyncBean.getPassword()));
            
            final String localTFStorePath = rsyncBean.getLocalTFStorePath();
            if (!TextUtils.isEmpty(localTFStorePath))
            {
                values.put(LOCAL_TF_STORE_PATH, localTFStorePath);
            }
            
            final String localNASStorePath = rsyncBean.getLocalNASStorePath();
            if (!TextUtils.isEmpty(localNASStorePath))
            {
                values.put(LOCAL_NAS_STORE_PATH, localNASStorePath);
            }
            
            String whereClause = DEV_ID + " = ?";
            String[] whereArgs = new String[]{encodeDevId};
            
            try (SQLiteDatabase db = getWritableDatabase())
            {
                // A result of zero affected rows means no row exists for this id yet. In that case
                // devId is added and a new row is inserted, and any empty paths are left NULL.
                if (db.update(TABLE_NAME, values, whereClause, whereArgs) == 0)
                {
                    values.put(DEV_ID, encodeDevId);
                    db.insert(TABLE_NAME, null, values);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public RsyncDBHelper(Context context)
    {
        // The table name also serves as the database file name.
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // devId has no unique constraint; one row per device comes only from update's
        // update-then-insert.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                _ID + " INTEGER primary key autoincrement," +
                DEV_ID + " TEXT," +
                DEVICE_ACCESS_TYPE + " INTEGER," +
                PASSWORD + " TEXT," +
                LOCAL_TF_STORE_PATH + " TEXT," +
                LOCAL_NAS_STORE_PATH + " TEXT)";
        db.execSQL(sql);
    }
}
