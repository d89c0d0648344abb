/*
 * Opens the local translate.db SQLite database at schema version 1. When the file is first
 * created, it builds a single commands table with an integer primary key, a text key, a
 * default-language text and a Russian text. onCreate stores the database handed over by
 * SQLiteOpenHelper in a static field so createTableCommands can run its CREATE statement on it.
 */
package com.Mivolin.translate;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Mivolin.App;

public class TranslateDBHelper extends SQLiteOpenHelper {

    private static final String TAG_LOG = "TranslateDBHelper ";

    private static SQLiteDatabase dbGlobal;

    private static final int DB_VERSION = 1;
    public static final String DB_NAME = "translate.db";

    public static final String COL_ID = "_id";
    public static final String COL_KEY = "key";
    public static final String COL_DEFAULT_VALUE = "def_value";
    public static final String COL_RU = "ru";

    public static final String TABLE_COMMANDS = "commands";

    public TranslateDBHelper() {
        super(App.getContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        App.addLog(TAG_LOG + "onCreate()  ");
        dbGlobal = db;
        createTables();
    }

    /**
     * Left empty, so raising DB_VERSION would not change an existing table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createTables() {
        createTableCommands();
    }

    private void createTableCommands() {
        dbGlobal.execSQL("create table " + TABLE_COMMANDS + " ("
                + COL_ID + " integer primary key,"
                + COL_KEY + " text" + ", "
                + COL_DEFAULT_VALUE + " text" + ", "
                + COL_RU + " text" + " "
                + ");");
    }

}
