/*
 * Holds one gate's tariff: the gate UID it applies to, a title, an end time and a set of
 * SystemPermission entries, and answers permission checks against that set. Each named check
 * passes a title constant from TariffHelper to getBooleanPermissionValue or getIntPermissionValue,
 * and both resolve it through getPermission, a linear scan by title. A permission absent from the
 * set counts as allowed, returning true for a flag and Integer.MAX_VALUE for a numeric limit.
 * PermissionsHelper finds the tariff for a gate by comparing gateUID arrays with Arrays.equals.
 */
package com.Mivolin.permissions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SystemTariff implements Serializable {

    private static final String TAG = "1m_SystemTariff";

    /**
     * Stored and returned as the same array reference, so callers that change the array change
     * this tariff's key.
     */
    private byte[] gateUID;
    private String title;
    private long endTime;
    /**
     * The constructor replaces this initial empty set with the one it is given. A null set would
     * make getPermission throw on its first lookup.
     */
    private Set<SystemPermission> permissions  = new HashSet<>();

    public SystemTariff(byte[] gateUID, String title, long endTime, Set<SystemPermission> permissions) {
        this.gateUID = gateUID;
        this.title = title;
        this.endTime = endTime;
        this.permissions = permissions;
    }

    public byte[] getGateUID() {
        return gateUID;
    }

    public void setGateUID(byte[] gateUID) {
        this.gateUID = gateUID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    // проверяем разрешение can_remote_control
    public boolean canRemoteControl() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_REMOTE_CONTROL);
    }

    // проверяем разрешение can_remote_monitor
    public boolean canRemoteMonitor() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_REMOTE_MONITOR);
    }

    // проверяем разрешение can_get_weather_data
    public boolean canGetWeatherData() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_GET_WEATHER_DATA);
    }

    // проверяем разрешение can_get_sunrise_sunset_data
    public boolean canGetSunriseSunsetData() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_GET_SUNRISE_SUNSET_DATA);
    }

    // проверяем разрешение can_get_geolocation_data
    public boolean canGetGeolocationData() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_GET_GEOLOCATION_DATA);
    }

    // проверяем разрешение can_send_email
    public boolean canSendEmail() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_SEND_EMAIL);
    }

    // проверяем разрешение can_send_sms
    public boolean canSendSMS() {

        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_SEND_SMS);
    }

    // проверяем разрешение can_user_voice_commands
    public boolean canUseUserVoiceTags() {

        // Looks up the title "can_user_voice_commands", which is the value of the constant despite
        // the method's name.
        return getBooleanPermissionValue(TariffHelper.PERM_TITLE_CAN_USE_USER_VOICE_TAGS);
    }

    // получаем значение разрешения для переданного ключа (названия разрешения)
    public boolean getBooleanPermissionValue(String permission) {

        // Lookup is by exact title string. For example, a set holding can_send_sms = 0 makes
        // canSendSMS false, and a set without that title makes it true.
        SystemPermission sysPermission = getPermission(permission);
        if (sysPermission == null) {
            // A missing permission is treated as granted rather than denied.
            return true;
        }

        // Any nonzero value grants, so the Integer.MAX_VALUE default that TariffHelper stores for
        // absent JSON keys also reads as granted.
        return sysPermission.getValueForBooleanPermission();
    }

    // получаем значение разрешения count_send_sms
    public int getSmsCount() {

        return getIntPermissionValue(TariffHelper.PERM_TITLE_COUNT_SMS);
    }

    // получаем значение разрешения count_send_email
    public int getEmailCount() {

        return getIntPermissionValue(TariffHelper.PERM_TITLE_COUNT_EMAIL);
    }

    // получаем значение разрешения max_connect_time
    public int getMaxConnectTime() {

        return getIntPermissionValue(TariffHelper.PERM_TITLE_MAX_CONNECT_TIME);
    }

    // получаем значение разрешения для переданного ключа (названия разрешения)
    public int getIntPermissionValue(String permission) {

        SystemPermission sysPermission = getPermission(permission);
        if (sysPermission == null) {
            // A missing limit is treated as unlimited: getSmsCount returns 2147483647 when
            // count_send_sms is not in the set.
            return Integer.MAX_VALUE;
        }

        return sysPermission.getValue();
    }

    // получаем класс разрешения на основе переданного ключа (названия разрешения)
    public SystemPermission getPermission(String permission) {

        // The scan stops at the first matching title. Each entry must have a non-null title, or
        // the equals call throws.
        for(SystemPermission sysPermission: permissions) { // пробегаем циклом по всем разрешениям

            if (sysPermission.getTitle().equals(permission)) { // если ключ совпал, то возвращаем найденное разрешение
                return sysPermission;
            }
        }

        return null;
    }

}
