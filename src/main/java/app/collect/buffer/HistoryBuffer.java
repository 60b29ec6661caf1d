/*
 * Binds BufferStore to the history table of collector.db, turning test results into TestRecord
 * rows and rows back into TestRecords. withDetail picks between the short KPI text and the JSON
 * KPI string when a result is saved. Before deleting, clearRecord translates a type code into the
 * display name that the rows store.
 */
package app.collect.buffer;

import android.content.Context;
import android.database.Cursor;

import app.speedtest.model.WifiRecord;
import app.task.TaskTypes;
import app.task.BaseResult;
import net.evnelia.NetInfoBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * 历史记录相关的接口
 */
public class HistoryBuffer extends BufferStore {

    public boolean withDetail = false;

    //数据库名, 版本, 日志标签
    @Override
    public String getDatabaseName() {
        return "collector.db";
    }

    @Override
    public int getDatabaseVersion() {
        // Raising this makes DbHelper drop and recreate the history table, which clears the stored
        // rows.
        return 3;
    }

    @Override
    public String getDefaultTable() {
        return "CollectionBuffer";
    }

    public HistoryBuffer(Context context) {
        super(context);
        // Set after super(), so the table name is empty while the base constructor runs.
        setTableName("history");
    }


    @Override
    public ResultRecord readRecord(Cursor cursor) {
        // Builds a TestRecord, which getHistory relies on when it casts the list.
        ResultRecord record = new TestRecord();
        record.putValue("id", CursorUtils.getStringOrDefault(cursor, "id", ""));
        record.putValue("testTime", CursorUtils.getStringOrDefault(cursor, "testTime", ""));
        record.putValue("testType", CursorUtils.getStringOrDefault(cursor, "testType", ""));
        record.putValue("testMode", CursorUtils.getStringOrDefault(cursor, "testMode", ""));
        // Unlike the other columns, a missing netClass reads as the unknown label rather than an
        // empty string.
        record.putValue("netClass", CursorUtils.getStringOrDefault(cursor, "netClass", "未知"));
        record.putValue("name", CursorUtils.getStringOrDefault(cursor, "name", ""));
        record.putValue("kpis", CursorUtils.getStringOrDefault(cursor, "kpis", ""));
        record.putValue("kpis_detail", CursorUtils.getStringOrDefault(cursor, "kpis_detail", ""));
        return record;
    }

    @Override
    public Set<TableSchema> addTables(Set<TableSchema> tableSchemas) {
        tableSchemas.add(new HistoryTable());
        return tableSchemas;
    }


    @Override
    public Future<Long> saveResult(BaseResult result, NetInfoBean netInfo, WifiRecord wifiRecord) {
        // The row is queued on the executor and written later; withDetail is read now, so changing
        // it afterwards does not affect this record.
        saveRecordAsync(new TestRecord(result, netInfo, wifiRecord, withDetail));
        return null;
    }

    /** Every record, newest first; empty while the database is not open yet. */
    @SuppressWarnings("unchecked")
    public List<TestRecord> getHistory() {
        List<? extends ResultRecord> records = queryRecords();
        return records == null ? new ArrayList<TestRecord>() : (List<TestRecord>) records;
    }

    public void clearAll() {
        clearRecords();
    }

    /** The type is named by its code, as get_history reports it; rows keep the display name. */
    public void clearRecord(String type, String id) {
        // Walks the type codes from browser to game, assuming they are consecutive; if none
        // matches, or type is empty, the argument is used unchanged.
        for (int kind = TaskTypes.TYPE_BROWSER; kind <= TaskTypes.TYPE_GAME; kind++) {
            if (!type.isEmpty() && TaskTypes.getTypeName(kind).equals(type)) {
                type = TaskTypes.getDisplayName(kind);
                break;
            }
        }
        deleteByTypeAndId(type, id);
    }

    public void setWithDetail(boolean withDetail) {
        this.withDetail = withDetail;
    }

}
