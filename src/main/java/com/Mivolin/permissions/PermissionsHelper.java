package com.Mivolin.permissions;

import com.Mivolin.App;
import com.Mivolin.database.DBManager;

import java.util.Arrays;
import java.util.List;

/**
 * Класс, который содержит вспомогательные методы для доступа к тарифу и проверке разрешений на основе тарифа
 */
public class PermissionsHelper {

    private final static String TAG = "1m_PermissionsHelper";

    private static List<SystemTariff> tariffs;


    public static boolean canRemoteControl(byte[] gateUID) {

        SystemTariff systemTariff = getTariff(gateUID);

        return systemTariff == null || systemTariff.canRemoteControl();
    }

    public static boolean canRemoteMonitor(byte[] gateUID) {

        SystemTariff systemTariff = getTariff(gateUID);

        return systemTariff == null || systemTariff.canRemoteMonitor();
    }

    public static boolean canUseUserVoiceTags(byte[] gateUID) {

        SystemTariff systemTariff = getTariff(gateUID);

        return systemTariff == null || systemTariff.canUseUserVoiceTags();
    }

    public static boolean isBooleanPermissionByPermissionTitle(String permission) {

        return permission.substring(0,4).equals("can_");
    }

    public static void updateTariffsFromDB() {

        DBManager dbManager = new DBManager(App.getContext());
        tariffs = dbManager.getTariffs();
    }

    // получаем тариф для переданного UID
    public static SystemTariff getTariff(byte[] gateUID) {

        if (tariffs == null) {
            updateTariffsFromDB();
        }

        if (tariffs != null) { // проверяем, есть-ли данные тарифа

            for (SystemTariff tariff: tariffs) { // пробегаем циклом по тарифам

                if (Arrays.equals(gateUID, tariff.getGateUID())) { // если нашли тариф для переданного gateUID, то возвращаем его
                    return tariff;
                }
            }
        }

        return null;
    }

    public static boolean isChannelAvailableForReading(byte connectionMode) {

        if ((connectionMode & 1) == 1) { // если канал доступен для чтения (бит 0)
            return true;
        }

        return false;
    }

    public static boolean isChannelAvailableForRemoteControl(byte connectionMode) {

        if ((connectionMode & 2) == 2) { // если канал доступен для удалённого управления (бит 1)
            return true;
        }

        return false;
    }

}
