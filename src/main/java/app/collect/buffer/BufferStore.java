/*
 * Stores test records in one SQLite table behind a single-thread executor. start() creates the
 * executor and queues opening the database, inserts and queries queue behind that, and stop()
 * queues the close before shutting the executor down. Subclasses supply the database name,
 * version, schemas and row reading, and the schemas go into the static tables set that DbHelper
 * and findTable() both read. Clearing and deleting run on the caller's thread and return early
 * while database is still null.
 */
package app.collect.buffer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.speedtest.model.WifiRecord;
import app.task.BaseResult;
import app.util.Logger;
import net.evnelia.NetInfoBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class BufferStore {

    public static String TAG = "CollectionBuffer";

    public String tableName = "";
    public ExecutorService executor;
    public SQLiteDatabase database;
    public DbHelper dbHelper;

    public abstract int getDatabaseVersion();

    public abstract String getDatabaseName();

    public abstract String getDefaultTable();

    public abstract ResultRecord readRecord(Cursor cursor);

    public abstract Set<TableSchema> addTables(Set<TableSchema> tableSchemas);

    public abstract Future<Long> saveResult(BaseResult result, NetInfoBean netInfo, WifiRecord wifiRecord);

    /**
     * Static, so every subclass adds its schemas to the same set; findTable() matches the current
     * tableName against it.
     */
    public static final Set<TableSchema> tables = new HashSet<TableSchema>();

    public BufferStore(Context context) {

        // These subclass overrides run before the subclass constructor body, so they must not rely
        // on subclass fields; tableName is still empty at this point.
        TAG = getDefaultTable();

        DbConfig config = new DbConfig(getDatabaseVersion(), getDatabaseName(), addTables(tables));
        dbHelper = new DbHelper(context, config);
    }

    public Future<Long> saveRecordAsync(final ResultRecord record) {
        // Needs start() first, since executor is null until then; tasks run in submission order,
        // so an insert queued after start() runs after the database has opened.
        return executor.submit(new Callable<Long>() {
            public Long call() {
                return insertRecord(record);
            }

        });
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    private Long insertRecord(ResultRecord record) {
        long pk = 0;

        // With no schema named tableName, nothing is written and 0 is returned;
        // SQLiteDatabase.insert itself returns -1 on failure.
        TableSchema table = findTable();
        if (table != null) {
            ContentValues values = new ContentValues();

            for (ColumnDef column : table.getColumns()) {
                if (!column.isPrimaryKey()) {
                    // Missing values are stored as empty strings, and primary key columns are left
                    // out so SQLite assigns the key.
                    values.put(column.getName(), record.getValue(column.getName(), ""));
                }
            }

            pk = database.insert(tableName, null, values);

            // Runs on the executor thread right after each insert, holding the table to 300 rows.
            trimRecords();
        }

        return Long.valueOf(pk);
    }

    public void clearRecords() {
        if (database == null) return;
        database.delete(tableName, null, null);
        Logger.log(TAG, "delAllHistoryRecords");
    }

    public void deleteByTypeAndId(String type, String id) {
        if (database == null) return;
        String where = "testType=?";
        String[] args = new String[]{String.valueOf(type)};
        // An empty id deletes every row of the type, so ("T", "") becomes testType=? with one
        // argument; a null id throws here.
        if (!id.isEmpty()) {
            where += " AND id=?";
            args = new String[]{String.valueOf(type), id};
        }
        database.delete(tableName, where, args);
        Logger.log(TAG, "deleteIdHistory " + id);
    }

    /**
     * 删除最旧的记录
     */
    public void trimRecords() {
        if (database == null) return;
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        // With 305 rows del is 5, so the first five rows the cursor yields are deleted by matching
        // testTime; the query has no ORDER BY.
        if (cursor.getCount() > 300) {
            int del = cursor.getCount() - 300;
            int i = 0;

            while (cursor.moveToNext()) {
                if (i == del) break;
                i++;
                String time = CursorUtils.getStringOrDefault(cursor, "testTime", "");
                database.delete(tableName, "testTime=?", new String[]{String.valueOf(time)});
            }
        }
        cursor.close();
    }

    /**
     * 获取所有记录
     */
    public List<? extends ResultRecord> queryRecords() {
        // Checked on the caller's thread, so a call made right after start(), before the open task
        // has run, returns null.
        if (database == null)
            return null;
        Callable<List<ResultRecord>> task = new Callable<List<ResultRecord>>() {

            public List<ResultRecord> call() {
                List<ResultRecord> records = new ArrayList<ResultRecord>();

                Cursor cursor = database.query(tableName, null, null, null, null, null, TestRecord.TEST_TIME + " DESC");
                while (cursor.moveToNext()) {
                    records.add(readRecord(cursor));
                }
                cursor.close();

                return records;
            }
        };

        try {
            Future<List<ResultRecord>> result = executor.submit(task);
            // Blocks the caller until the queued read finishes; any failure, including a submit
            // rejected after stop(), yields null.
            return result.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public void start() {
        Logger.log(TAG, "start");

        // A fresh executor on each start, so the shut-down one from stop() is never reused.
        executor = Executors.newSingleThreadExecutor();


        // 获取数据库
        Callable<SQLiteDatabase> task = new Callable<SQLiteDatabase>() {


            public SQLiteDatabase call() {
                database = dbHelper.getWritableDatabase();
                return database;
            }
        };

        executor.submit(task);
    }

    public void stop() {
        Logger.log(TAG, "stop");

        // Closed on the executor, after the reads and writes queued before stop().
        executor.submit(new Runnable() {
            public void run() {
                dbHelper.close();
            }
        });

        // After shutdown, new submits are rejected, so saves after stop() throw and queries return
        // null.
        executor.shutdown();
    }

    public final TableSchema findTable() {
        // Compares exact table names and returns the first match in set iteration order.
        for (TableSchema table : tables) {
            if (table.getTableName().equals(tableName)) {
                return table;
            }
        }
        return null;
    }

}
