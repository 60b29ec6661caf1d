/*
 * Defines a table as an ordered column list and turns it into CREATE TABLE and DROP TABLE
 * statements for DbHelper; subclasses name the table and add the columns.
 */
package app.collect.buffer;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class TableSchema {
	
	public TableSchema() {
	}
	
	public ColumnDef primaryKey = null;
	public List<ColumnDef> columns = new ArrayList<ColumnDef>();
	
	public abstract String getTableName();
	
	public void addColumn(ColumnDef column) {
		columns.add(column);
		// Remembers only the first primary key column with an Integer or Long type; the others are
		// still added to columns.
		if (primaryKey == null 
				&& column.isPrimaryKey()
				&& (column.getType() == Integer.class || column.getType() == Long.class)) {
			primaryKey = column;
		}
	}

	public void create(SQLiteDatabase db) {
		String tableName = getTableName();
		List<ColumnDef> columns = getColumns();
		
		StringBuilder query = new StringBuilder();
		query.append("CREATE TABLE ");
		query.append(tableName).append(" ");
		query.append("(");

		// Columns appear in list order, so id as a Long autoincrement key plus name as a String
		// gives CREATE TABLE t (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT).
		for (int i = 0; i < columns.size(); i++) {
			ColumnDef column = columns.get(i);
			String columnName = column.getName();
			String columnType = column.getSqlType();

			// Column name
			query.append(columnName);
			// Column type
			query.append(" ").append(columnType);
			// Primary key definition if needed
			if (column.isPrimaryKey()) {
				query.append(" PRIMARY KEY");
				// Auto increment if needed
				if (column.isAutoIncrement() &&
						(column.getType() == Integer.class
								|| column.getType() == Long.class)) {
					query.append(" AUTOINCREMENT");
				}
			}
			if (i != columns.size() - 1) {
				query.append(", ");
			}
		}
		query.append(")");
		
		db.execSQL(query.toString());
	}
	
	public void recreate(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Ignores both version numbers and always drops then creates, discarding the rows.
		String tableName = getTableName();
		
		StringBuilder query = new StringBuilder();
		query.append("DROP TABLE IF EXISTS ").append(tableName);
		
		db.execSQL(query.toString());
		create(db);
	}
	
	public List<ColumnDef> getColumns() {
		// Returns the live list, so callers that change it change later creates and inserts.
		return columns;
	}
	
}
