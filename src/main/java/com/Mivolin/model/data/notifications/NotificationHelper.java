/*
 * Static helpers that filter, convert, sort and classify notifications in both ImNotification and
 * ReceivedNotif form. Filters drop notifications already read in the database, notifications with
 * no text from either the gateway configuration or the message itself, and those from systems
 * whose settings turn notifications off. Alarm detection looks up a per-system tag: a message
 * whose text contains the tag is an alarm, and the returned copies have the tag removed. Filters
 * and transforms return new collections; storeNotificationsAsShown is the one method that changes
 * its input objects.
 */
package com.Mivolin.model.data.notifications;

import com.Mivolin.App;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class NotificationHelper {
    public static final byte NOTIF_TYPE_SERVICE = 1;
    public static final byte NOTIF_TYPE_SYSTEM = 2;
    public static final byte NOTIF_TYPE_NEED_UPDATE = 3;
    /**
     * 10 * 1000 = 10,000, which is ten seconds for millisecond times such as the
     * System.currentTimeMillis values used in createDefaultAlarmNotif.
     */
    public static final long NOTIFICATION_TIME_EQUALS_TIMEOUT = 10 * 1000;

    public static Set<ImNotification> removeAlreadyShownNotifications(Set<ImNotification> notifications) {
        // Works on a copy so removals do not disturb the loop over the input set.
        Set<ImNotification> resultNotifications = new HashSet<>();
        resultNotifications.addAll(notifications);

        for (ImNotification notification : notifications) {
            Set<ImNotification> equalsNotificationsWithEqualsTime = new DBManager(App.getContext()).getEqualsNotificationsWithEqualsTime(notification);
            // A notification is dropped only if the database holds at least one matching entry and
            // every match is read. With no match it is kept; with two matches, one of them unread,
            // it is also kept.
            boolean isNotificationWasRead = (equalsNotificationsWithEqualsTime.size() != 0);
            for (ImNotification equalsNotification : equalsNotificationsWithEqualsTime) {
                if (!equalsNotification.wasRead()) {
                    isNotificationWasRead = false;
                    break;
                }
            }
            if (isNotificationWasRead) {
                resultNotifications.remove(notification);
            }
        }
        return resultNotifications;
    }

    public static void storeNotificationsAsShown(Set<ImNotification> notifications) {
        for (ImNotification notification : notifications) {
            // Marks the caller's objects as read in place before saving them, so the flag is
            // stored in the database.
            notification.setWasRead(true);
        }
        new DBManager(App.getContext()).saveNotificationsExcludeAlreadyStoredInDb(notifications);
    }

    public static Set<ReceivedNotif> transformImNotifToReceivedNotif(Set<ImNotification> notifications) {
        Set<ReceivedNotif> result = new HashSet<>();
        for (ImNotification notification : notifications) {
            // Type and read flag are not carried over to ReceivedNotif.
            ReceivedNotif tempNotification = new ReceivedNotif();

            tempNotification.setText(notification.getText());
            tempNotification.setGateUID(notification.getGateUID());
            tempNotification.setMessageID(notification.getNumberInSystem());
            tempNotification.setReceiveSystemTime(notification.getNotifTime());
            tempNotification.setReceiveTime(notification.getReceiptTime());
            tempNotification.setSystemName(notification.getSystemName());

            result.add(tempNotification);
        }
        return result;
    }

    public static ArrayList<ImNotification> transformReceivedNotifToImNotif(ArrayList<ReceivedNotif> receivedNotifs) {
        ArrayList<ImNotification> resultNotifications = new ArrayList<>();
        for (ReceivedNotif notification : receivedNotifs) {
            long systemNotifTime = notification.getReceiveSystemTime();
            long receiptTime = notification.getReceiveTime();
            String text = notification.getText();
            int numberInSystem = notification.getMessageID();
            byte[] gateUID = notification.getGateUID();
            String systemName = notification.getSystemName();

            // Every converted notification gets NOTIF_TYPE_SYSTEM, whatever its origin.
            ImNotification tempNotification = new ImNotification(systemNotifTime, receiptTime, NOTIF_TYPE_SYSTEM, numberInSystem, text, gateUID, systemName);
            resultNotifications.add(tempNotification);
        }

        return resultNotifications;
    }

    public static ArrayList<ImNotification> sortBySystemTimeMinFirst(Set<ImNotification> notifications) {
        ArrayList<ImNotification> result = new ArrayList<>();
        // Selection sort: each pass picks the smallest notifTime not yet in the result, using
        // contains, so the cost is quadratic. Times 30, 10 and 20 are picked in the order 10, 20,
        // 30; on ties, the first one met in set iteration order wins.
        for (int index = 0; index < notifications.size(); index++) {
            long minNotifTime = Long.MAX_VALUE;
            ImNotification currentNotification = null;
            for (ImNotification notification : notifications) {
                if (notification.getNotifTime() < minNotifTime && !result.contains(notification)) {
                    minNotifTime = notification.getNotifTime();
                    currentNotification = notification;
                }
            }
            result.add(currentNotification);
        }
        return result;
    }

    public static ArrayList<ReceivedNotif> removeEmptyNotifications(ArrayList<ReceivedNotif> notifications) {
        ArrayList<ReceivedNotif> result = new ArrayList<>();
        result.addAll(notifications);

        String notificationText;
        ArrayList<ReceivedNotif> emptyNotifications = new ArrayList<>();
        for (ReceivedNotif notification : result) {
            Configuration configuration = ConfigHelper.getConfigDbByGateUID(notification.getGateUID());
            // With no configuration for the gateway the configured text is treated as empty.
            notificationText = configuration == null ? "" : configuration.getMessageTextByMessageID(notification.getMessageID());

            // Empty means both the configured text and the notification's own text are missing or
            // blank. Such items are collected first and removed after the loop, so the list is not
            // changed while it is being iterated.
            if (notificationText.equals("") && (notification.getText() == null || notification.getText().equals(""))) {
                emptyNotifications.add(notification);
            }
        }
        result.removeAll(emptyNotifications);
        return result;
    }

    public static ArrayList<ImNotification> removeEmptyImNotifications(ArrayList<ImNotification> notifications) {
        ArrayList<ImNotification> result = new ArrayList<>();
        result.addAll(notifications);

        String notificationText;
        ArrayList<ImNotification> emptyNotifications = new ArrayList<>();
        for (ImNotification notification : result) {
            Configuration configuration = ConfigHelper.getConfigDbByGateUID(notification.getGateUID());
            // Same rule as removeEmptyNotifications, but the message ID is taken from
            // numberInSystem.
            notificationText = configuration == null ? "" : configuration.getMessageTextByMessageID(notification.getNumberInSystem());

            if (notificationText.equals("") && (notification.getText() == null || notification.getText().equals(""))) {
                emptyNotifications.add(notification);
            }
        }
        result.removeAll(emptyNotifications);
        return result;
    }

    public static ArrayList<ImNotification> removeNotificationsOfSystemsWhichUserDoesntWantShow(ArrayList<ImNotification> notifications) {
        ArrayList<ImNotification> result = new ArrayList<>();
        result.addAll(notifications);

        ArrayList<ImNotification> systemsWhichNotNeedToShow = new ArrayList<>();
        for (ImNotification notification : result) {
            Configuration configuration = ConfigHelper.getConfigDbByGateUID(notification.getGateUID());
            // Notifications whose gateway has no configuration are kept.
            if (configuration != null) {
                SettingsManager settingsManager = new SettingsManager(App.getContext(), configuration.getSystem());
                //пользователь запретил вобще получать уведомления по текущей системе
                if (!(Boolean) settingsManager.getSettings(SettingsTabs.ReceiveNotifications)) {
                    systemsWhichNotNeedToShow.add(notification);
                }
            }
        }
        result.removeAll(systemsWhichNotNeedToShow);
        return result;
    }

    public static String getNotificationText(byte[] gateUID, int numberInSystem) {
        String result = "";
        Configuration configuration = ConfigHelper.getConfigDbByGateUID(gateUID);
        if (configuration != null) {
            result = configuration.getMessageTextByMessageID(numberInSystem);
        }
        return result;
    }

    /**
     * Strict and symmetric: times that differ by 9,999 count as equal, and times that differ by
     * 10,000 do not.
     */
    public static boolean isNotificationsTimeEqual(long notificationTime, long equalsNotificationTime) {
        return Math.abs(notificationTime - equalsNotificationTime) < NOTIFICATION_TIME_EQUALS_TIMEOUT;
    }

    /**
     * Метод получает на вход список ImNotification.
     *
     * В этом списке он ищет все тревожные сообщения (alarm)
     * Это сообщения, которые содержат alarmTag - признак тревожного сообщения.
     * Как бы мы не назвали алармТаг - мы распознаем это сообщение, как тревожное для нашей системы умного дома
     *
     * Полученные тревожные сообщения записываются в новый массив выходнных данных (результатов выполнения метода),
     * при этом метод удаляет тэг тревоги (alarmTag) из сообщения в массиве результатов.
     */
    public static ArrayList<ImNotification> getAlarmNotifications(ArrayList<ImNotification> notifications) {

        ArrayList<ImNotification> alarmsNotifications = new ArrayList<>();
        for (ImNotification notification : notifications) {
            String alarmTag = getAlarmTagForNotif(notification);

            //если alarmTag не пустой и alarmTag может быть найден в notification.getText() - это тревожное сообщение
            if (!alarmTag.equals("") && isAlarmNotif(notification, alarmTag)) {
                alarmsNotifications.add(createNotifWithoutAlarmTag(notification, alarmTag));

            }
        }
        return alarmsNotifications;
    }

    public static ArrayList<ImNotification> getNotAlarmNotifications(ArrayList<ImNotification> notifications) {

        ArrayList<ImNotification> notAlarmsNotifications = new ArrayList<>();
        for (ImNotification notification : notifications) {
            String alarmTag = getAlarmTagForNotif(notification);

            //если alarmTag пуст или alarmTag не может быть найден в notification.getText() - это не тревожное сообщение
            if (alarmTag.equals("") || !isAlarmNotif(notification, alarmTag)) {
                notAlarmsNotifications.add(createNotifWithoutAlarmTag(notification, alarmTag));
            }
        }
        return notAlarmsNotifications;
    }

    private static String getAlarmTagForNotif(ImNotification notification) {
        // A null or empty system name yields an empty tag, which marks the notification as not an
        // alarm.
        if (notification != null && notification.getSystemName() != null && !notification.getSystemName().equals("")) {
            return ConfigHelper.getAlarmTagOfSystem(notification.getSystemName());
        }
        return "";
    }

    /**
     * Метод проверяет содержит ли сообщение надпись тревоги
     * Если текст сообщения содежит alarmTag (пример:"m001") - то сообщение является тревожным.
     *
     * @param notification сообщение которое необходимо проанализировать
     * @param alarmTag     тег признак тревожного сообщения
     * @return true - если сообщение тревожное
     */
    private static boolean isAlarmNotif(ImNotification notification, String alarmTag) {
        if (notification != null) {
            return notification.getText().contains(alarmTag);
        }

        return false;
    }

    /**
     * метод создает новый экземпляр сообщения, аналогичный полученному на вход,
     * с вырезанным из текста alarmTag
     */
    private static ImNotification createNotifWithoutAlarmTag(ImNotification notification, String alarmTag) {
        if (notification == null) {
            return null;
        } else {
            // Removes every occurrence of the tag, not just the first: with tag T, the text TxT
            // becomes x.
            String newText = notification.getText().replace(alarmTag, "");


            return new ImNotification(notification.getNotifTime(),
                    notification.getReceiptTime(),
                    notification.getType(),
                    notification.getNumberInSystem(),
                    newText,
                    notification.getGateUID(),
                    notification.getSystemName());

        }
    }

    public static ImNotification createDefaultAlarmNotif(String systemName) {
        // The text begins with the system's alarm tag, so when that tag is not empty
        // getAlarmNotifications classifies this message as an alarm and strips the tag again. Both
        // times are set to now and the number in the system is -1.
        String text = ConfigHelper.getAlarmTagOfSystem(systemName) + App.getContext().getString(R.string.notifAlarm);
        long timeNow = System.currentTimeMillis();
        byte[] gateUID = ConfigHelper.getGateUIDbySystemName(systemName);

        return new ImNotification(timeNow, timeNow, NOTIF_TYPE_SYSTEM, -1, text, gateUID, systemName);
    }

    public static Set<String> getSystemNames(Collection<ImNotification> notifications) {
        Set<String> systemNames = new HashSet<>();
        for (ImNotification notification : notifications) {
            // Collected in a HashSet, so repeated names, including null, appear only once.
            systemNames.add(notification.getSystemName());
        }
        return systemNames;
    }

    public static boolean isNeedUpdateAppNotification(int notificationType) {
        // The three type checks compare against the constants above; any other value matches none
        // of them.
        return notificationType == NOTIF_TYPE_NEED_UPDATE;
    }

    public static boolean isServiceNotification(int notificationType) {
        return notificationType == NOTIF_TYPE_SERVICE;
    }

    public static boolean isSystemNotification(int notificationType) {
        return notificationType == NOTIF_TYPE_SYSTEM;
    }
}
