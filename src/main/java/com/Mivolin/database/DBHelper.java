/*
 * Creates and migrates the SQLite database that DBManager opens for its work. The database has a
 * config table keyed by gate ID, a tariff table and a notifications table. A fresh install builds
 * all three in onCreate, while a database at version 1 gains only the two tables it lacked, in
 * onUpgrade.
 */
package com.Mivolin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Mivolin.App;

public class DBHelper extends SQLiteOpenHelper {


    private final static String TAG_LOG = "DBHelper ";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases; a version 1
     * database has only the config table.
     */
    private static final int dbVersion = 2;

    public DBHelper(Context context) {
        // конструктор суперкласса
        super(context, "myDB", null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // создаем таблицы
        createTableConfigs(db);
        createTableTariffs(db);
        createTableNotifications(db);
    }

    private void createTableConfigs(SQLiteDatabase db) {
        // The gate ID string is the primary key, so the table holds at most one row per gate;
        // DBManager.saveConfiguration looks for an existing row first and updates it instead of
        // inserting.
        db.execSQL("create table " + DBConstants.CONFIG_TABLE + " ("
                + DBConstants.GATEID + " text primary key,"
                + DBConstants.VALUE + " text" + ");");
    }

    private void createTableTariffs(SQLiteDatabase db) {
        db.execSQL("create table " + DBConstants.TARIFF_TABLE + " ("
                + DBConstants.ID + " integer primary key,"
                + DBConstants.GATE_UID + " text,"
                + DBConstants.TARIFF_DATA + " text"
                + ");");
    }

    private void createTableNotifications(SQLiteDatabase db){
        db.execSQL("create table " + DBConstants.NOTIFICATIONS_TABLE + " ("
                + DBConstants.ID + " integer primary key,"
                + DBConstants.GATE_UID + " text,"
                + DBConstants.NOTIF_SYSTEM_NAME + " text,"
                + DBConstants.NOTIF_TYPE + " text,"
                + DBConstants.NOTIF_TEXT + " text,"
                + DBConstants.NOTIF_TIME + " integer,"
                + DBConstants.NOTIF_RECEIPT_TIME + " integer,"
                + DBConstants.NOTIF_WAS_READ + " integer"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // приехали с версии dbVersion=1, перекидываем в новую, создаем таблицы, они ранее отсутствовали,
        switch (oldVersion){
            // Any other old version falls through with no change. Errors such as a table that
            // already exists are logged and swallowed, so onUpgrade still returns normally and the
            // new version is recorded.
            case 1:
                try {
                    createTableTariffs(db);
                    createTableNotifications(db);
                }catch(Exception e){
                    e.printStackTrace();
                    App.addLog(TAG_LOG + "onUpgrade() Exception = " + e);
                }
        }
    }
}
