/*
 * Describes one table column by name and Java type, with chainable setters for the primary key and
 * autoincrement flags that TableSchema reads when it builds SQL.
 */
package app.collect.buffer;

public class ColumnDef {

	public String name;

	public Class<?> type;

	public boolean primaryKey = false;

	public boolean autoIncrement = false;

	public ColumnDef(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public ColumnDef setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
		return this;
	}

	public String getName() {
		return this.name;
	}

	public ColumnDef setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
		return this;
	}

	public Class<?> getType() {
		return this.type;
	}

	public String getSqlType() {
		String value = "TEXT";

		// Maps Java types to SQLite storage classes; any other type, such as Boolean, falls back
		// to TEXT.
		if (this.type == Integer.class || this.type == Long.class) {
			value = "INTEGER";
		} else if (this.type == Float.class || this.type == Double.class) {
			value = "REAL";
		} else if (this.type == String.class) {
			value = "TEXT";
		} else if (this.type == byte[].class) {
			value = "BLOB";
		}

		return value;
	}

	public boolean isAutoIncrement() {
		return this.autoIncrement;
	}

	public boolean isPrimaryKey() {
		return this.primaryKey;
	}

	@Override
	public boolean equals(Object obj) {
		// Two columns are equal when their names match, whatever their types; a column with a null
		// name equals nothing.
		return obj instanceof ColumnDef && (name != null) && name.equals(((ColumnDef)obj).getName());
	}
}
