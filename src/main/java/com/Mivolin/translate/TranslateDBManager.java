/*
 * Seeds and reads the commands table of translate.db through one lazily created instance. On
 * construction it counts the table's rows and, if there are none, inserts a fixed set of key to
 * default-text and Russian-text pairs inside a single transaction. getCommandNameInLang then looks
 * up a key in the column chosen by language code, falling back to the key itself when no row
 * matches. Every method shares the static db handle: each opens it only if it is closed and closes
 * it only if it opened it, so nested calls keep an already-open handle.
 */
package com.Mivolin.translate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.Mivolin.App;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TranslateDBManager {

    private static final String TAG_LOG = "TranslateDBManager ";
    private static final String TAG = "1m_" + TAG_LOG.substring(0, TAG_LOG.length() - 1);

    /**
     * Shared by all methods; null until the first openDB.
     */
    private static SQLiteDatabase db;

    private static TranslateDBManager translateDBManager;

    /**
     * The instance is built on first call, and construction seeds the table when it is empty.
     */
    public static TranslateDBManager getInstance() {

        if (translateDBManager == null) {
            translateDBManager = new TranslateDBManager();
        }
        return translateDBManager;
    }

    private TranslateDBManager() {
        if (isTranslateDbEmpty()) {
            fillTablePseudoanalogCommands();
        }
    }

    private boolean isTranslateDbEmpty() {
        return isTableTagsEmpty();
    }

    private boolean isTableTagsEmpty() {
        return isTableEmpty(TranslateDBHelper.TABLE_COMMANDS);
    }

    /**
     * Any exception yields false, so seeding is skipped when the count cannot be read; the handle
     * is closed in that case even if it was open before.
     */
    private boolean isTableEmpty(String tableName) {
        int count = 0;
        try {
            final boolean wasOpen;
            if (db == null || !db.isOpen()) {
                wasOpen = false;
                openDB();
            } else {
                wasOpen = true;
            }
            String query = "SELECT count(*) FROM " + tableName;
            Cursor cursor = db.rawQuery(query, null);
            // count(*) always returns exactly one row, so moving to the first row and reading
            // column 0 is valid.
            cursor.moveToFirst();

            count = cursor.getInt(0);
            closeCursor(cursor);
            if (!wasOpen) {
                closeDB();
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "isTableEmpty() Exception = " + e);
            closeDB();
            return false;
        }

        return count == 0;
    }

    private static void fillTablePseudoanalogCommands() {
        App.addLog(TAG_LOG + "fillTablePseudoanalogCommands() ");

        HashMap<String, List<String>> pseudoanalogCommands = createPseudoanalogCommands();

        final boolean wasOpen;
        if (db == null || !db.isOpen()) {
            wasOpen = false;
            openDB();
        } else {
            wasOpen = true;
        }

        // All inserts commit together; because insertPseudoanalogCommandIntoTable catches its own
        // exceptions, one failing row does not roll back the others.
        db.beginTransaction();
        try {
            // The keys come from a HashMap, so row ids follow the map's iteration order, not the
            // order listed in createPseudoanalogCommands.
            for (String key : pseudoanalogCommands.keySet()) {
                insertPseudoanalogCommandIntoTable(key, pseudoanalogCommands);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (!wasOpen) {
            closeDB();
        }

    }

    /**
     * Each value is a two-element list: index 0 is the default-language text and index 1 the
     * Russian text. The map makes keys unique, so a repeated put would replace the earlier pair.
     */
    private static HashMap<String, List<String>> createPseudoanalogCommands() {
        HashMap<String, List<String>> pseudoanalogCommands = new HashMap<>();

        pseudoanalogCommands.put("command_0_00", Arrays.asList("0x00", "0x00"));
        pseudoanalogCommands.put("command_0_03", Arrays.asList("0x03", "0x03"));
        pseudoanalogCommands.put("command_0_0C", Arrays.asList("0x0C", "0x0C"));
        pseudoanalogCommands.put("command_0_0F", Arrays.asList("0x0F", "0x0F"));
        pseudoanalogCommands.put("command_0_30", Arrays.asList("0x30", "0x30"));
        pseudoanalogCommands.put("command_0_33", Arrays.asList("0x33", "0x33"));
        pseudoanalogCommands.put("command_0_3C", Arrays.asList("0x3C", "0x3C"));
        pseudoanalogCommands.put("command_0_3F", Arrays.asList("0x3F", "0x3F"));
        pseudoanalogCommands.put("command_0_C0", Arrays.asList("0xC0", "0xC0"));
        pseudoanalogCommands.put("command_0_C3", Arrays.asList("0xC3", "0xC3"));
        pseudoanalogCommands.put("command_0_CC", Arrays.asList("0xCC", "0xCC"));
        pseudoanalogCommands.put("command_0_CF", Arrays.asList("0xCF", "0xCF"));
        pseudoanalogCommands.put("command_0_F0", Arrays.asList("0xF0", "0xF0"));
        pseudoanalogCommands.put("command_0_F3", Arrays.asList("0xF3", "0xF3"));
        pseudoanalogCommands.put("command_0_FC", Arrays.asList("0xFC", "0xFC"));
        pseudoanalogCommands.put("command_0_FF", Arrays.asList("0xFF", "0xFF"));

        pseudoanalogCommands.put("fade", Arrays.asList("FADE", "FADE"));
        pseudoanalogCommands.put("flash", Arrays.asList("FLASH", "FLASH"));
        pseudoanalogCommands.put("heat", Arrays.asList("Heat", "Heat"));
        pseudoanalogCommands.put("off", Arrays.asList("Off", "Off"));
        pseudoanalogCommands.put("smooth", Arrays.asList("SMOOTH", "SMOOTH"));
        pseudoanalogCommands.put("strobe", Arrays.asList("STROBE", "STROBE"));
        pseudoanalogCommands.put("white_100", Arrays.asList("WHITE-100", "БЕЛЫЙ-100"));

        pseudoanalogCommands.put("fine", Arrays.asList("Fine", "В норме"));
        pseudoanalogCommands.put("up", Arrays.asList("Up", "Вверх"));
        pseudoanalogCommands.put("turn_on", Arrays.asList("Turn on", "Включить"));
        pseudoanalogCommands.put("turned_on", Arrays.asList("Turned on", "Включено"));
        pseudoanalogCommands.put("humidity", Arrays.asList("Humidity", "Влажность"));
        pseudoanalogCommands.put("down", Arrays.asList("Down", "Вниз"));
        pseudoanalogCommands.put("opened", Arrays.asList("Opened", "Вскрыто"));
        pseudoanalogCommands.put("turn_off", Arrays.asList("Turn off", "Выключить"));
        pseudoanalogCommands.put("turned_off", Arrays.asList("Turned off", "Выключено"));
        pseudoanalogCommands.put("movement", Arrays.asList("Movement", "Движение"));
        pseudoanalogCommands.put("smoke", Arrays.asList("Smoke", "Задымление"));
        pseudoanalogCommands.put("closed", Arrays.asList("Closed", "Закрыто"));
        pseudoanalogCommands.put("green_100", Arrays.asList("GREEN-100", "ЗЕЛЕНЫЙ-100"));
        pseudoanalogCommands.put("change", Arrays.asList("Change", "Изменить"));
        pseudoanalogCommands.put("red_100", Arrays.asList("RED-100", "КРАСНЫЙ-100"));
        pseudoanalogCommands.put("button_pressed", Arrays.asList("Button pressed", "Нажата кнопка"));
        pseudoanalogCommands.put("open", Arrays.asList("Open", "Открыто"));
        pseudoanalogCommands.put("switch_", Arrays.asList("Switch", "Переключить"));
        pseudoanalogCommands.put("increase", Arrays.asList("Increase", "Повышение"));
        pseudoanalogCommands.put("fire", Arrays.asList("Fire", "Пожар"));
        pseudoanalogCommands.put("decrease", Arrays.asList("Decrease", "Понижение"));
        pseudoanalogCommands.put("leak", Arrays.asList("Leak", "Протечка"));
        pseudoanalogCommands.put("uncharged", Arrays.asList("Uncharged", "Разряжен"));
        pseudoanalogCommands.put("lighter", Arrays.asList("Lighter", "Светлее"));
        pseudoanalogCommands.put("blue_100", Arrays.asList("BLUE-100", "СИНИЙ-100"));
        pseudoanalogCommands.put("activated", Arrays.asList("Activated", "Сработал"));
        pseudoanalogCommands.put("stop", Arrays.asList("Stop", "Стоп"));
        pseudoanalogCommands.put("darker", Arrays.asList("Darker", "Темнее"));
        pseudoanalogCommands.put("alarm", Arrays.asList("Alarm", "Тревога"));
        pseudoanalogCommands.put("partly_secure", Arrays.asList("Partly secure", "Частичная охрана"));

        return pseudoanalogCommands;
    }

    private static void insertPseudoanalogCommandIntoTable(String key, HashMap<String, List<String>> pseudoanalogCommands) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(TranslateDBHelper.COL_KEY, key);
            // Relies on the two-element layout of the lists in createPseudoanalogCommands.
            cv.put(TranslateDBHelper.COL_DEFAULT_VALUE, pseudoanalogCommands.get(key).get(0));
            cv.put(TranslateDBHelper.COL_RU, pseudoanalogCommands.get(key).get(1));
            db.insert(TranslateDBHelper.TABLE_COMMANDS, null, cv);
        } catch (Exception e) {
            App.addLog(TAG_LOG + "insertPseudoanalogCommandIntoTable() Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * A SQLiteException triggers one close and a single retry; a second failure propagates to the
     * caller. closeDB copes with a null handle because its exception is caught and logged.
     */
    private static void openDB() {
        try {
            db = new TranslateDBHelper().getWritableDatabase();
        } catch (SQLiteException e) {
            App.addLog(TAG_LOG + "openDB() SQLiteException = " + e);
            e.printStackTrace();
            closeDB();
            db = new TranslateDBHelper().getWritableDatabase();
        }
    }

    private static void closeDbAndCursor(Cursor cursor) {
        closeCursor(cursor);
        closeDB();
    }

    private static void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "closeDbAndCursor() cursor close Exception = " + e);
            e.printStackTrace();
        }
    }

    private static void closeDB() {
        try {
            db.close();
        } catch (Exception e) {
            App.addLog(TAG_LOG + "closeDbAndCursor() db close Exception = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Example: ("turn_on", "ru") returns "Включить", and ("turn_on", "en") returns "Turn on". A
     * key with no row comes back unchanged, and a null lang throws in getColumnInDbByLang.
     */
    public String getCommandNameInLang(String commandKey, String lang) {

        String column = getColumnInDbByLang(lang);

        String[] columns = {column};
        String selection = TranslateDBHelper.COL_KEY + "=?";
        String[] selectionArgs = {commandKey};

        final boolean wasOpen;
        if (db == null || !db.isOpen()) {
            wasOpen = false;
            openDB();
        } else {
            wasOpen = true;
        }

        // The key is bound through the ? placeholder rather than concatenated into the SQL.
        Cursor cursor = db.query(TranslateDBHelper.TABLE_COMMANDS, columns, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            commandKey = cursor.getString(0);
        }
        closeCursor(cursor);

        if (!wasOpen) {
            closeDB();
        }

        return commandKey;
    }

    /**
     * Only an exact "ru" selects the Russian column; every other code, including an empty one,
     * uses the default column.
     */
    private String getColumnInDbByLang(String language) {
        if (language.equals("ru")) {
            return TranslateDBHelper.COL_RU;
        } else {
            return TranslateDBHelper.COL_DEFAULT_VALUE;
        }
    }
}
