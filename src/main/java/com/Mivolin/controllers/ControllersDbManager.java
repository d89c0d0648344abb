/*
 * Saves and loads controllers and controller systems as strings produced and parsed by
 * DataBaseConverter, in the two tables ControllersDbHelper creates. There is one instance, and
 * every public method is synchronized on it, so calls run one at a time over the shared db field.
 * Each operation opens the database, does its work and closes it again. The exception is
 * getControllersOfDirectControl, which reuses an already open connection and closes it only if it
 * opened it. Saves are upserts: update the row with the same key, and insert when no row changed.
 * Batches run inside one transaction.
 */
package com.Mivolin.controllers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.Mivolin.App;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.database.DataBaseConverter;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * this class responsible for saving / retriving data from the database
 */

public class ControllersDbManager {

    private static final String TAG = "1m_" + ControllersDbManager.class.getSimpleName();
    private static final String TAG_LOG = ControllersDbManager.class.getSimpleName() + " ";

    // one connection at a time: the app's UDP threads and the UI thread share this field
    private SQLiteDatabase db;

    /**
     * Created lazily by getInstance; the private constructor prevents other instances.
     */
    private static ControllersDbManager controllersDbManager;

    public static synchronized ControllersDbManager getInstance() {

        if (controllersDbManager == null)
            controllersDbManager = new ControllersDbManager();

        return controllersDbManager;
    }

    private ControllersDbManager() {
        // this class must be singleton
    }


    /**
     * A null or empty set returns before the database is opened. Exceptions from opening, the
     * transaction or closing are logged here and not rethrown.
     */
    public synchronized void saveControllersOfDirectControl(Set<NetworkDevice> directControlControllers) {
        App.printDebugLogToConsole(TAG, "saveControllersOfDirectControl() ");

        if(directControlControllers == null || directControlControllers.size() == 0)
            return;


        try {
            openDB();
            db.beginTransaction();

            try {

                // Each save catches its own exceptions, so one failing controller does not stop
                // the rest of the batch from committing.
                for(NetworkDevice directControlController : directControlControllers)
                    saveControllerOfDirectControl(directControlController);

                // Without this mark, endTransaction rolls back every row written in the loop.
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }

            closeDB();

        } catch (Exception ex) {

            ex.printStackTrace();
            App.addLog(TAG_LOG + "saveControllersOfDirectControl() Exception = " + ex);
        }
    }

    /**
     * Expects db to be open. It updates rows whose mac equals the controller's MAC; if that
     * changes 0 rows, it inserts a new row. Saving the same MAC twice therefore overwrites rather
     * than duplicates.
     */
    private void saveControllerOfDirectControl(NetworkDevice controller){
        App.printDebugLogToConsole(TAG, "saveControllerOfDirectControl() ");

        try {

            ContentValues cv = new ContentValues();

            String controllerCvsString = DataBaseConverter.createString(controller);

            cv.put(ControllersDbHelper.COL_MAC, controller.getMAC());
            cv.put(ControllersDbHelper.COL_CONTROLLER_DATA, controllerCvsString);

            String[] args = new String[]{controller.getMAC()};
            if (db.update(ControllersDbHelper.TABLE_DIRECT_CONTROL_CONTROLLERS, cv, ControllersDbHelper.COL_MAC + "=?", args) == 0) {
                db.insert(ControllersDbHelper.TABLE_DIRECT_CONTROL_CONTROLLERS, null, cv);
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            App.addLog(TAG_LOG + "saveControllerOfDirectControl() Exception = " + ex);
        }
    }

    /**
     * Returns an empty set when the table has no rows. If db is already open, the connection is
     * left open for its owner; otherwise it is opened here and closed before returning.
     */
    public synchronized LinkedHashSet<NetworkDevice> getControllersOfDirectControl() {
        App.printDebugLogToConsole(TAG, "getControllersOfDirectControl() ");

        LinkedHashSet<NetworkDevice> controllers = new LinkedHashSet<>();

        boolean needToClose = true;

        if(db != null && db.isOpen()) {

            needToClose = false;

        } else {

            openDB();
        }

        String[] columns = new String[]{ControllersDbHelper.COL_CONTROLLER_DATA};

        // The selection _id>-1 keeps every row whose id was assigned automatically on insert.
        Cursor cursor = db.query(
                ControllersDbHelper.TABLE_DIRECT_CONTROL_CONTROLLERS,
                columns,
                ControllersDbHelper.COL_ID + ">-1",
                null,
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            do {

                String controllerCvsString = cursor.getString(cursor.getColumnIndex(ControllersDbHelper.COL_CONTROLLER_DATA));
                NetworkDevice controller = (NetworkDevice) DataBaseConverter.createObject(controllerCvsString);


                // Rows the converter cannot turn into an object (null) are skipped. The
                // LinkedHashSet keeps row order and drops entries equal to one already added.
                if(controller != null)
                    controllers.add(controller);

            } while (cursor.moveToNext());
        }

        closeCursor(cursor);

        if(needToClose == true)
            closeDB();

        return controllers;
    }

    /**
     * Unlike the controller query, this always opens and closes the database, even if another call
     * left it open.
     */
    public synchronized LinkedHashSet<ControllersSystem> getAllSystemsOfDirectControl() {

        LinkedHashSet<ControllersSystem> systems = new LinkedHashSet<>();

        openDB();

        String[] columns = new String[]{ControllersDbHelper.COL_SYSTEM_DATA};

        Cursor cursor = db.query(
                ControllersDbHelper.TABLE_DIRECT_CONTROL_SYSTEMS,
                columns,
                ControllersDbHelper.COL_ID + ">-1",
                null,
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {
            do {

                String systemCvsString = cursor.getString(cursor.getColumnIndex(ControllersDbHelper.COL_SYSTEM_DATA));
                ControllersSystem system = (ControllersSystem) DataBaseConverter.createObject(systemCvsString);

                if(system != null)
                    systems.add(system);

            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        closeDB();

        return systems;
    }

    /**
     * Returns null when no row has this system id; if several rows share it, only the first is
     * read.
     */
    public synchronized ControllersSystem getSystemOfDirectControl(int systemID) {

        ControllersSystem system = null;

        openDB();

        String[] columns = new String[]{ControllersDbHelper.COL_SYSTEM_DATA};
        String[] args = new String[]{String.valueOf(systemID)};

        Cursor cursor = db.query(
                ControllersDbHelper.TABLE_DIRECT_CONTROL_SYSTEMS,
                columns,
                ControllersDbHelper.COL_SYSTEM_ID + "=?",
                args,
                null,
                null,
                null
        );

        if (cursor.moveToFirst()) {

            String systemCvsString = cursor.getString(cursor.getColumnIndex(ControllersDbHelper.COL_SYSTEM_DATA));
            system = (ControllersSystem) DataBaseConverter.createObject(systemCvsString);
        }

        closeCursor(cursor);
        closeDB();

        return system;
    }

    /**
     * Same transaction pattern as the controller batch, but without an outer catch. Exceptions
     * from openDB or beginTransaction reach the caller.
     */
    public synchronized void saveSystemsOfDirectControl(Set<ControllersSystem> directControlsSystems) {

        if(directControlsSystems == null || directControlsSystems.size() == 0)
            return;

        openDB();

        db.beginTransaction();

        try {

            for(ControllersSystem system : directControlsSystems)
                saveSystemOfDirectControl(system);

            db.setTransactionSuccessful();

        } finally {

            db.endTransaction();
        }

        closeDB();
    }

    private void saveSystemOfDirectControl(ControllersSystem system) {

        try {

            ContentValues cv = new ContentValues();

            String controllerCvsString = DataBaseConverter.createString(system);

            // The system id is the upsert key; the same value is used for the stored column and
            // the update match.
            cv.put(ControllersDbHelper.COL_SYSTEM_ID, system.getId());
            cv.put(ControllersDbHelper.COL_SYSTEM_DATA, controllerCvsString);

            String[] args = new String[]{String.valueOf(system.getId())};
            if (db.update(ControllersDbHelper.TABLE_DIRECT_CONTROL_SYSTEMS, cv, ControllersDbHelper.COL_SYSTEM_ID + "=?", args) == 0) {
                db.insert(ControllersDbHelper.TABLE_DIRECT_CONTROL_SYSTEMS, null, cv);
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            App.addLog(TAG_LOG + "saveControllerOfDirectControl() Exception = " + ex);
        }
    }

    /**
     * Saves one system without a transaction, opening and closing the database around the upsert.
     */
    public synchronized void updateSystemOfDirectControl(ControllersSystem system){

        openDB();

        saveSystemOfDirectControl(system);

        closeDB();
    }


    /**
     * On SQLiteException it closes and retries once; a second failure is not caught and reaches
     * the caller.
     */
    private void openDB() {

        try {

            db = ControllersDbHelper.getInstance().getWritableDatabase();

        }catch (SQLiteException e){

            App.addLog(TAG_LOG + "openDB() SQLiteException = " + e);
            e.printStackTrace();
            // Runs even while db is still null, since closeDB logs any exception instead of
            // throwing.
            closeDB();
            db = ControllersDbHelper.getInstance().getWritableDatabase();
        }
    }

    private void closeDbAndCursor(Cursor cursor) {

        closeCursor(cursor);
        closeDB();
    }

    /**
     * Logs and swallows any exception, so cleanup never interrupts the caller's return path.
     */
    private void closeCursor(Cursor cursor) {

        try {
            cursor.close();

        } catch (Exception ex) {

            App.addLog(TAG_LOG + "closeDbAndCursor() cursor close Exception = " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Closes the object held in db but keeps the reference, so a later db.isOpen() returns false
     * and the next operation reopens.
     */
    private void closeDB() {

        try {
            db.close();

        } catch (Exception ex) {

            App.addLog(TAG_LOG + "closeDbAndCursor() db close Exception = " + ex);
            ex.printStackTrace();
        }
    }
}
