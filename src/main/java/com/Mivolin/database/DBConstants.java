/*
 * Names of the three SQLite tables and their columns, shared by DBHelper when it builds the schema
 * and by DBManager when it reads and writes rows.
 */
package com.Mivolin.database;

public class DBConstants {
    static final String CONFIG_TABLE = "stringTbl";
    static final String NOTIFICATIONS_TABLE = "notifications";
    static final String TARIFF_TABLE = "tariffs";

    static final String ID = "_id";
    static final String VALUE = "val";
    /**
     * Key column of the config table, holding the createIntString form of a gate ID, as opposed to
     * GATE_UID in the other two tables.
     */
    static final String GATEID = "id";
    static final String GATE_UID = "gate_uid";
    static final String TARIFF_DATA = "tariff_data";
    static final String NOTIF_SYSTEM_NAME = "system_name";
    static final String NOTIF_TYPE = "type";
    static final String NOTIF_TEXT = "text";
    static final String NOTIF_TIME = "system_notif_time";
    static final String NOTIF_RECEIPT_TIME = "app_receipt_time";
    static final String NOTIF_WAS_READ = "was_read";

}
