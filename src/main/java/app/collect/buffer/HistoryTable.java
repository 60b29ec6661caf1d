package app.collect.buffer;

/**
 * The history table: one row per test, with the columns TestRecord writes and HistoryBuffer reads.
 */
public class HistoryTable extends TableSchema {
    public HistoryTable() {
        addColumn(new ColumnDef(TestRecord.ID, Long.class).setPrimaryKey(true).setAutoIncrement(true));
        for (String name : new String[]{TestRecord.TEST_TIME, TestRecord.TEST_TYPE, TestRecord.TEST_MODE,
                TestRecord.NET_TYPE, TestRecord.ACCESS_KEY, TestRecord.DETAIL, TestRecord.KPI}) {
            addColumn(new ColumnDef(name, String.class));
        }
    }

    @Override
    public String getTableName() {
        return "history";
    }

    /** One history table: each new HistoryBuffer adds one to the shared set, which must not grow. */
    @Override
    public boolean equals(Object o) {
        return o instanceof HistoryTable;
    }

    @Override
    public int hashCode() {
        return getTableName().hashCode();
    }
}
