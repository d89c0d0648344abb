/*
 * Builds a tariff's permission set from the JSON object that describes it. getPermissionsByJson
 * reads every title in permissionsTitles as an int and stores Integer.MAX_VALUE when a key is
 * missing or cannot be read as an int. Titles beginning with "can_" are marked boolean through
 * PermissionsHelper. The title constants here are the same keys SystemTariff uses for its lookups.
 */
package com.Mivolin.permissions;

import com.Mivolin.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TariffHelper {

    private final static String TAG = "1m_TariffHelper";
    private final static String TAG_LOG = "TariffHelper ";

    // основные названия разрешений ("can_remote_control" и т.д)
    public static final String PERM_TITLE_CAN_REMOTE_CONTROL = "can_remote_control";
    public static final String PERM_TITLE_CAN_REMOTE_MONITOR = "can_remote_monitor";
    public static final String PERM_TITLE_CAN_GET_WEATHER_DATA = "can_get_weather_data";
    public static final String PERM_TITLE_CAN_GET_SUNRISE_SUNSET_DATA = "can_get_sunrise_sunset_data";
    public static final String PERM_TITLE_CAN_GET_GEOLOCATION_DATA = "can_get_geolocation_data";
    public static final String PERM_TITLE_CAN_SEND_EMAIL = "can_send_email";
    public static final String PERM_TITLE_CAN_SEND_SMS = "can_send_sms";
    /**
     * The JSON key must match this string value, "can_user_voice_commands", and not the constant's
     * name.
     */
    public static final String PERM_TITLE_CAN_USE_USER_VOICE_TAGS = "can_user_voice_commands";
    public static final String PERM_TITLE_COUNT_SMS = "count_send_sms";
    public static final String PERM_TITLE_COUNT_EMAIL = "count_send_email";
    public static final String PERM_TITLE_MAX_CONNECT_TIME = "max_connect_time";

    /**
     * Only the titles in this list are read from JSON; any other key in the tariff object is
     * ignored. The list holds all eleven title constants, so each appears once.
     */
    public static final ArrayList<String> permissionsTitles = new ArrayList<String>() {{
        add(PERM_TITLE_COUNT_SMS); add(PERM_TITLE_COUNT_EMAIL); add(PERM_TITLE_CAN_REMOTE_CONTROL); add(PERM_TITLE_CAN_REMOTE_MONITOR);
        add(PERM_TITLE_CAN_GET_WEATHER_DATA); add(PERM_TITLE_CAN_GET_SUNRISE_SUNSET_DATA); add(PERM_TITLE_CAN_GET_GEOLOCATION_DATA); add(PERM_TITLE_MAX_CONNECT_TIME);
        add(PERM_TITLE_CAN_SEND_EMAIL); add(PERM_TITLE_CAN_SEND_SMS); add(PERM_TITLE_CAN_USE_USER_VOICE_TAGS);
    }};

    public static Set<SystemPermission> getPermissionsByJson(JSONObject tariffDataJson) {

        // A null object yields an empty set, so every check on such a tariff falls back to the
        // granted or unlimited defaults.
        if (tariffDataJson == null) {
            App.addLog(TAG_LOG + "getPermissionsByJson() tariffDataJson == null, return null");
            return new HashSet<>();
        }

        Set<SystemPermission> tariffPermissions = new HashSet<>();

        // проверяем каждое из возможных разрешений у тарифа
        for (String permission: permissionsTitles) {

            // This default survives when getInt throws. For example, {"count_send_sms": 5} gives
            // count_send_sms = 5 and Integer.MAX_VALUE for the other ten titles, which makes every
            // "can_" flag read as granted.
            int value = Integer.MAX_VALUE;
            try {
                value = tariffDataJson.getInt(permission);

            } catch (JSONException e) {
                e.printStackTrace();
                App.addLog(TAG_LOG + "getPermissionsByJson() permission = " + permission + ", JSONException = " + e);
            }

            // Only titles that start with "can_" count as boolean. The count_ titles and
            // max_connect_time do not, because their first four characters differ.
            boolean isBooleanPermission = PermissionsHelper.isBooleanPermissionByPermissionTitle(permission);
            // The loop runs over distinct titles, so the set gets exactly one SystemPermission per
            // title.
            tariffPermissions.add(new SystemPermission(permission, value, isBooleanPermission));
        }

        return tariffPermissions;
    }
}
