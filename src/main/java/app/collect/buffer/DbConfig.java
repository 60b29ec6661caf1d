/*
 * Carries the database name, version and table schemas to DbHelper.
 */
package app.collect.buffer;

import java.util.HashSet;
import java.util.Set;

public class DbConfig {
	
	public String name = "database";
	
	public int version = 0;
	
	public Set<TableSchema> tables = new HashSet<TableSchema>();
	
	public DbConfig(int version, String name, Set<TableSchema> tables) {
		this.version = version;
		this.name = name;
		if (tables != null) {
			// Copies into its own set, so later additions to the caller's set are not seen; a null
			// set gives an empty one.
			this.tables.addAll(tables);
		}
	}
	
	public Set<TableSchema> getTables() {
		return tables;
	}
	
	public String getName() {
		return name;
	}
	
	public int getVersion() {
		return version;
	}
}
