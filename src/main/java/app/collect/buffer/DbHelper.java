/*
 * Opens the configured database through SQLiteOpenHelper, creating every configured table when the
 * file is new and rebuilding each one when the stored version is lower than the configured one.
 */
package app.collect.buffer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	
	public DbConfig config;
	
	public DbHelper(Context context, DbConfig config) {
		super(context, config.getName(), null, config.getVersion());
		this.config = config;
	}
	
	public final Void createTables(SQLiteDatabase db) {
		for (TableSchema table : config.getTables()) {
			table.create(db);
		}
		
		return null;
	}
	
	public final Void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (TableSchema table : config.getTables()) {
			// Each table is dropped and created again, so stored rows are lost on upgrade; the
			// version numbers are only passed through.
			table.recreate(db, oldVersion, newVersion);
		}
		
		return null;
	} 
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeTables(db, oldVersion, newVersion);
	}
	
}
