/*
 * Creates and opens controllers.db through one process-wide SQLiteOpenHelper instance built with
 * App's context. On first creation it makes two tables. One stores serialized controller data by
 * MAC; the other stores serialized system data by system id. onCreate puts the database it is
 * given into a static field so the private create methods can run their SQL against it.
 */
package com.Mivolin.controllers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.Mivolin.App;

/**
 * this class responsible for creating the structure of the db
 */

public class ControllersDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "1m_" + ControllersDbHelper.class.getSimpleName();
    private static final String TAG_LOG = ControllersDbHelper.class.getSimpleName() + " ";

    public static final String TABLE_DIRECT_CONTROL_CONTROLLERS = "direct_control_controllers";
    public static final String TABLE_DIRECT_CONTROL_SYSTEMS = "direct_control_systems";

    public static final String DB_NAME = "controllers.db";
    public static final String COL_ID = "_id";
    public static final String COL_CONTROLLER_DATA = "controller_data";
    public static final String COL_MAC = "mac";
    public static final String COL_SYSTEM_ID = "system_id";
    public static final String COL_SYSTEM_DATA = "system_data";


    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, which leaves
     * their tables unchanged.
     */
    private static final int DB_VERSION = 2;


    private static ControllersDbHelper controllersDbHelper;
    private static SQLiteDatabase dbGlobal;

    /**
     * Lazy, synchronized creation, so concurrent first calls still produce one helper and one
     * underlying database file handle.
     */
    public static synchronized ControllersDbHelper getInstance() {

        if (controllersDbHelper == null) {

            controllersDbHelper = new ControllersDbHelper();
        }

        return controllersDbHelper;
    }


    private ControllersDbHelper() {

        super(App.getContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        App.addLog(TAG_LOG + "onCreate()" + "  ");


        // Must be assigned before createTables, since both create methods read dbGlobal rather
        // than taking a parameter.
        dbGlobal = db;
        createTables();

    }

    /**
     * Called when the stored version is below DB_VERSION; the empty body keeps the existing schema
     * and data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTables() {
        createTableDirectControl();
        createTableDirectControlSystems();
    }

    private void createTableDirectControl() {

        // _id as integer primary key is filled automatically on insert. mac carries no unique
        // constraint, so one row per MAC depends on ControllersDbManager's update-then-insert.
        dbGlobal.execSQL("create table " + TABLE_DIRECT_CONTROL_CONTROLLERS + " ("
                + COL_ID + " integer primary key,"
                + COL_MAC + " text, "
                + COL_CONTROLLER_DATA + " text "
                + ");");
    }

    private void createTableDirectControlSystems() {

        dbGlobal.execSQL("create table " + TABLE_DIRECT_CONTROL_SYSTEMS + " ("
                + COL_ID + " integer primary key,"
                + COL_SYSTEM_ID + " integer, "
                + COL_SYSTEM_DATA + " text "
                + ");");
    }
}
