/*
 * Stores gate configurations, tariffs and notifications in the database defined by DBHelper.
 * Objects become Base64 serialized strings through DataBaseConverter. Methods that touch the
 * database open a fresh writable connection into the shared db field and close it when done. The
 * two private notification helpers are the exception: they use the connection already opened by
 * saveNotificationsExcludeAlreadyStoredInDb. Config and tariff rows are keyed by the
 * createIntString form of the gate ID, while notification rows store it through
 * Converter.bytesToHex. Most failures are logged through App.addLog and end as empty results or
 * skipped writes.
 */
package com.Mivolin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.Mivolin.App;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.model.data.notifications.NotificationHelper;
import com.Mivolin.network.Converter;
import com.Mivolin.permissions.SystemTariff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DBManager{

    private final static String TAG = "1m_DBManager";
    private final static String TAG_LOG = "DBManager ";

    Context context;
    /**
     * Connection in use: each opening method overwrites it, and the notification helpers read it
     * instead of opening their own.
     */
    SQLiteDatabase db;

    public DBManager(Context c) {
        context = c;
    }

    /**
     * Upserts by gate ID. It loads every stored configuration, and if one has the same gate ID
     * bytes (compared with Arrays.equals) it delegates to updateConfig and returns; otherwise it
     * inserts a new row. The check comes first because the gate ID column is the primary key. The
     * method is synchronized on this instance together with updateConfig, getConfigurations and
     * deleteAllConfigs.
     */
    public synchronized void saveConfiguration(Configuration config) {
        if(config != null)
            App.addLog(TAG_LOG + "saveConfiguration() config = " + config.getSystem().getName());
        else
            App.addLog(TAG_LOG + "saveConfiguration() config = null");
        List<Configuration> list = getConfigurations();
        try {
            for (Configuration conf : list) {
                // Null entries come from rows that failed to deserialize and are skipped.
                if (conf != null && Arrays.equals(conf.getSystem().getGateID(), config.getSystem().getGateID())) {
                    updateConfig(config);
                    return;
                }
            }
            ContentValues cv = new ContentValues();
            // The whole configuration is stored as one Base64 serialized string; the gate ID
            // column repeats its key so rows can be found and deleted without deserializing.
            cv.put(DBConstants.VALUE, DataBaseConverter.createString(config));
            cv.put(DBConstants.GATEID, DataBaseConverter.createIntString(config.getSystem().getGateID()));
            db = new DBHelper(context).getWritableDatabase();
            db.insert(DBConstants.CONFIG_TABLE, null, cv);
            db.close();
        }catch (Exception e){
            App.addLog(TAG_LOG + "saveConfiguration() exception = " + e);
        }
    }

    public synchronized void deleteAllConfigs(){
        db = new DBHelper(context).getWritableDatabase();
        db.execSQL("delete from " + DBConstants.CONFIG_TABLE);
        db.close();
    }

    /**
     * Rewrites the row whose gate ID string matches this configuration's. If no row matches, the
     * update changes nothing, and unlike updateTariff there is no insert fallback, so new
     * configurations must go through saveConfiguration.
     */
    public synchronized void updateConfig(Configuration config){
        if(config == null){
            App.addLog(TAG_LOG + "updateConfig() config = null");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(DBConstants.VALUE, DataBaseConverter.createString(config));
        cv.put(DBConstants.GATEID, DataBaseConverter.createIntString(config.getSystem().getGateID()));
        try {
            db = new DBHelper(context).getWritableDatabase();
            // The key uses createIntString, the same encoding as on insert, e.g. bytes {1, 2, 3}
            // match the string "123".
            db.update(DBConstants.CONFIG_TABLE, cv, DBConstants.GATEID + " = '" +
                    DataBaseConverter.createIntString(config.getSystem().getGateID()) + "'", null);
            db.close();
        }catch (Exception e){
            App.addLog(TAG_LOG + "updateConfig() exception = " + e);
        }
    }

    /**
     * Reads every row of the config table and deserializes the VALUE column. A row that fails to
     * deserialize becomes a null entry. An exception, such as a row holding another class failing
     * the cast, stops the scan and returns the entries read so far.
     */
    public synchronized ArrayList<Configuration> getConfigurations() {
        ArrayList<Configuration> list = new ArrayList<>();
        try {
            db = new DBHelper(context).getWritableDatabase();
            Cursor cursor = db.query(DBConstants.CONFIG_TABLE, null, null, null, null, null, null);
            // moveToFirst is false on an empty table, so an empty list is returned.
            if (cursor.moveToFirst()) {
                int value = cursor.getColumnIndex(DBConstants.VALUE);
                do {
                    list.add((Configuration) DataBaseConverter.createObject(cursor.getString(value)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            App.addLog(TAG_LOG + "getConfigurations() exception = " + e);
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Linear search by system name over a fresh read of all configurations. The first match wins;
     * null means nothing matched or no row could be loaded.
     */
    public Configuration getConfiguration(String systemName) {
        List<Configuration> configurations = getConfigurations();
        for(Configuration c : configurations){
            if(c != null && c.getSystem().getName().equals(systemName)){
                return c;
            }
        }
        return null;
    }

    /**
     * Collects the SystemChannel of each stored configuration in table order. A null entry from
     * getConfigurations makes getSystem throw; that exception is logged and the systems gathered
     * before it are returned.
     */
    public List<SystemChannel> getAllSystems(){
        List<SystemChannel> result = new ArrayList<>();
        try {
            List<Configuration> configurations = getConfigurations();
            for (Configuration c : configurations) {
                result.add(c.getSystem());
            }
        }catch (Exception e){
            App.addLog(TAG_LOG + "getAllSystems() exception = " + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes the config row and the tariff rows of one gate. The two deletes use separate
     * connections with no shared transaction, so a failure in one does not undo the other.
     */
    public void deleteConfigurationAndItsTariff(byte[] sysUID){
        deleteConfiguration(sysUID);
        deleteTariff(sysUID);
    }

    private void deleteConfiguration(byte[] gateUID){
        try {
            db = new DBHelper(context).getWritableDatabase();
            // Matches on the createIntString form, so the array must hold the same bytes used when
            // the configuration was saved.
            db.delete(DBConstants.CONFIG_TABLE, DBConstants.GATEID + " = '" +
                    DataBaseConverter.createIntString(gateUID) + "'", null);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
            App.addLog(TAG_LOG + "deleteConfiguration() Exception = " + e);
        }
    }

    private void deleteTariff(byte[] gateUID){
        try {
            db = new DBHelper(context).getWritableDatabase();
            // Deletes every tariff row with this gate, since the tariff table does not make
            // GATE_UID unique.
            db.delete(DBConstants.TARIFF_TABLE, DBConstants.GATE_UID + " = '" +
                    DataBaseConverter.createIntString(gateUID) + "'", null);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
            App.addLog(TAG_LOG + "deleteTariff() Exception = " + e);
        }
    }

    /**
     * Upsert: updates every row whose GATE_UID matches the tariff's gate, and inserts a new row
     * only when the update touched none. This keeps one row per gate as long as writes come
     * through here, because the tariff table has no unique constraint on GATE_UID.
     */
    public void updateTariff(SystemTariff t) {
        if(t == null){
            App.addLog(TAG_LOG + "updateTariff() tariff = null");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(DBConstants.TARIFF_DATA, DataBaseConverter.createString(t));
        cv.put(DBConstants.GATE_UID, DataBaseConverter.createIntString(t.getGateUID()));
        try {
            db = new DBHelper(context).getWritableDatabase();
            int updCount = db.update(DBConstants.TARIFF_TABLE, cv, DBConstants.GATE_UID + " = '" +
                    DataBaseConverter.createIntString(t.getGateUID()) + "'", null);
            if (updCount == 0) {
                db.insert(DBConstants.TARIFF_TABLE, null, cv);
            }
            db.close();
        }catch (Exception e){
            App.addLog(TAG_LOG + "updateConfig() exception = " + e);
        }
    }


    /**
     * Loads all tariffs and compares gate IDs byte by byte with Arrays.equals, returning the first
     * match or null.
     */
    public SystemTariff getTariff(byte[] gateID){
        ArrayList<SystemTariff> list = getTariffs();
        for(SystemTariff tariff : list){
            if(Arrays.equals(gateID, tariff.getGateUID())){
                return tariff;
            }
        }
        return null;
    }

    /**
     * Same pattern as getConfigurations over the TARIFF_DATA column: failed rows appear as null
     * entries, and an exception returns what was read so far.
     */
    public ArrayList<SystemTariff> getTariffs(){
        ArrayList<SystemTariff> list = new ArrayList<>();
        try {
            db = new DBHelper(context).getWritableDatabase();
            Cursor cursor = db.query(DBConstants.TARIFF_TABLE, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int valueInd = cursor.getColumnIndex(DBConstants.TARIFF_DATA);
                do {
                    list.add((SystemTariff) DataBaseConverter.createObject(cursor.getString(valueInd)));
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }catch (Exception e){
            App.addLog(TAG_LOG + "getTariffs() exception = " + e);
            e.printStackTrace();
        }
        return list;
    }

    public void saveNotificationsExcludeAlreadyStoredInDb(Set<ImNotification> notifications) {
        if(notifications == null){
            App.addLog(TAG_LOG + "saveNotificationsExcludeAlreadyStoredInDb() notifications = null");
            return;
        }
        try {
            // This opens the connection that saveNotificationIfItAbsentInDb and
            // createCursorForNotification reach through the db field, so they must only run
            // between this open and the close below.
            db = new DBHelper(context).getWritableDatabase();
            // All inserts share one transaction and commit together.
            // saveNotificationIfItAbsentInDb catches its own exceptions, so one bad notification
            // is skipped while the rest still commit; only an exception escaping the loop leaves
            // the transaction unmarked and rolls it back in endTransaction.
            db.beginTransaction();
            try {
                for (ImNotification n : notifications)
                    saveNotificationIfItAbsentInDb(n);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            db.close();
        }catch(Exception e){
            e.printStackTrace();
            App.addLog(TAG_LOG + "saveNotificationsExcludeAlreadyStoredInDb() Exception = " + e);
        }
    }

    /**
     * Method saves notification to db if it was not saved before. Actually, two equal notifications
     * could exist in db, but difference between time of it isn't less than time for receiving signal
     * @param notification for save in db
     */
    private void saveNotificationIfItAbsentInDb(ImNotification notification){
        // Null elements of the set are logged and skipped.
        if(notification == null) {
            App.addLog(TAG_LOG + "saveNotificationIfItAbsentInDb() notification = null");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(DBConstants.NOTIF_TYPE, notification.getType());
        cv.put(DBConstants.NOTIF_TEXT, notification.getText());
        // The gate ID is written with Converter.bytesToHex, and createCursorForNotification builds
        // its query argument with the same call, so lookups match stored rows.
        cv.put(DBConstants.GATE_UID, Converter.bytesToHex(notification.getGateUID()));
        cv.put(DBConstants.NOTIF_SYSTEM_NAME, notification.getSystemName());
        cv.put(DBConstants.NOTIF_TIME, notification.getNotifTime());
        cv.put(DBConstants.NOTIF_RECEIPT_TIME, notification.getReceiptTime());
        cv.put(DBConstants.NOTIF_WAS_READ, notification.wasRead());
        try {
            // Candidates share type, text, gate and system name; only the time comparison below
            // decides whether this notification counts as already stored.
            Cursor cursor = createCursorForNotification(notification);
            if(cursor.moveToFirst()) {
                // notifications with such text exists, have to check time
                long notifTime;
                int notifTimeColIndex = cursor.getColumnIndex(DBConstants.NOTIF_TIME);
                boolean equalInserted = false;
                do {
                    notifTime = cursor.getLong(notifTimeColIndex);
                    // The first stored time that NotificationHelper treats as equal stops the scan
                    // and suppresses the insert. If none qualifies, the notification is inserted
                    // even though its other fields match.
                    if (NotificationHelper.isNotificationsTimeEqual(notifTime, notification.getNotifTime())) {
                        equalInserted = true;
                        break;
                    }
                } while (cursor.moveToNext());
                if(!equalInserted)
                    db.insert(DBConstants.NOTIFICATIONS_TABLE, null, cv);
            }else{
                // insert notification in db
                db.insert(DBConstants.NOTIFICATIONS_TABLE, null, cv);
            }
            cursor.close();
        }catch(Exception e){
            App.addLog(TAG_LOG + "saveNotificationIfItAbsentInDb() exception = " + e);
        }
    }

    /**
     * Runs a parameterised query on the db field, which must already be open; the caller closes
     * the returned cursor. The type is passed as its String.valueOf form to match the text
     * affinity of the type column.
     */
    private Cursor createCursorForNotification(ImNotification notification){
        String[] columns = new String[]{
                DBConstants.GATE_UID,
                DBConstants.NOTIF_SYSTEM_NAME,
                DBConstants.NOTIF_TYPE,
                DBConstants.NOTIF_TEXT,
                DBConstants.NOTIF_TIME,
                DBConstants.NOTIF_WAS_READ,
                DBConstants.NOTIF_RECEIPT_TIME
        };
        String gateUIDString = Converter.bytesToHex(notification.getGateUID());
        String selection =  DBConstants.NOTIF_TYPE + "=?" + " AND " +
                            DBConstants.NOTIF_TEXT + "=?" + " AND " +
                            DBConstants.GATE_UID + "=?" + " AND " +
                            DBConstants.NOTIF_SYSTEM_NAME + "=?";

        String[] selectionArgs = new String[]{
                String.valueOf(notification.getType()),
                notification.getText(),
                gateUIDString,
                notification.getSystemName(),
        };
        return db.query(DBConstants.NOTIFICATIONS_TABLE, columns, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Method returns all equals notifications, including time
     */
    public Set<ImNotification> getEqualsNotificationsWithEqualsTime(ImNotification notificationToCompare) {
        // Only rows whose time NotificationHelper counts as equal are rebuilt. Query errors and a
        // null argument reach the caller.
        Set<ImNotification> result = new HashSet<>();
        // Opens its own connection rather than relying on a caller to have done so.
        db = new DBHelper(context).getWritableDatabase();
        String[] columns = new String[]{
                DBConstants.GATE_UID,
                DBConstants.NOTIF_SYSTEM_NAME,
                DBConstants.NOTIF_TYPE,
                DBConstants.NOTIF_TEXT,
                DBConstants.NOTIF_TIME,
                DBConstants.NOTIF_WAS_READ,
                DBConstants.NOTIF_RECEIPT_TIME
        };
        String gateUIDString = Converter.bytesToHex(notificationToCompare.getGateUID());
        // Same four-field selection as createCursorForNotification, so it sees the same candidate
        // rows as the duplicate check.
        String selection =  DBConstants.NOTIF_TYPE + "=?" + " AND " +
                DBConstants.NOTIF_TEXT + "=?" + " AND " +
                DBConstants.GATE_UID + "=?" + " AND " +
                DBConstants.NOTIF_SYSTEM_NAME + "=?";

        String[] selectionArgs = new String[]{
                String.valueOf(notificationToCompare.getType()),
                notificationToCompare.getText(),
                gateUIDString,
                notificationToCompare.getSystemName(),
        };
        Cursor cursor;
        try {
            cursor = db.query(DBConstants.NOTIFICATIONS_TABLE, columns, selection, selectionArgs,
                    null, null, null);
        } catch (RuntimeException e) {
            // Closes the connection before rethrowing so a failed query does not leave it open.
            db.close();
            throw e;
        }
        if(cursor.moveToFirst()) {
            int gateUIDIndex = cursor.getColumnIndex(DBConstants.GATE_UID);
            int sysNameIndex = cursor.getColumnIndex(DBConstants.NOTIF_SYSTEM_NAME);
            int typeIndex = cursor.getColumnIndex(DBConstants.NOTIF_TYPE);
            int textIndex = cursor.getColumnIndex(DBConstants.NOTIF_TEXT);
            int notifTimeColIndex = cursor.getColumnIndex(DBConstants.NOTIF_TIME);
            int wasReadIndex = cursor.getColumnIndex(DBConstants.NOTIF_WAS_READ);
            int rcptTimeIndex = cursor.getColumnIndex(DBConstants.NOTIF_RECEIPT_TIME);
            long notifTime = 0;
            long receiptTime;
            byte[] gateUID;
            String systemName;
            int type;
            String text;
            boolean wasRead;
            do {
                notifTime = cursor.getLong(notifTimeColIndex);
                if(NotificationHelper.isNotificationsTimeEqual(notifTime, notificationToCompare.getNotifTime())){
                    receiptTime = cursor.getLong(rcptTimeIndex);
                    // Each row whose time matches is rebuilt as a new ImNotification, with the
                    // stored gate string turned back into bytes by
                    // Converter.getByteArrayFromString.
                    gateUID = Converter.getByteArrayFromString(cursor.getString(gateUIDIndex));
                    systemName = cursor.getString(sysNameIndex);
                    type = cursor.getInt(typeIndex);
                    text = cursor.getString(textIndex);
                    // The flag was stored as an integer, so any value above zero counts as read.
                    wasRead = cursor.getInt(wasReadIndex) > 0;
                    ImNotification notif = new ImNotification(notifTime, receiptTime, type, -1, text,
                            gateUID, systemName);
                    notif.setWasRead(wasRead);
                    // Entries go into a HashSet, so rows that ImNotification's equals and hashCode
                    // treat as the same collapse to one.
                    result.add(notif);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }
}
