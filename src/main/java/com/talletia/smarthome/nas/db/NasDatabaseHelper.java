package com.talletia.smarthome.nas.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens nas.db. The per-account upload and download tables are made on demand by
 * NasDatabaseManager.createTable, so a new database starts empty.
 */
public class NasDatabaseHelper extends SQLiteOpenHelper {

    public NasDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
