/*
 * Parses a set of notifications from the server reply. Each getResult call sets needAnswerToOut.
 * When a reply is present, it returns the parsed set, or an empty set if parsing throws, and
 * clears the reply so each reply is read once. With no reply it returns null. Because the method
 * is synchronized, two concurrent getResult calls cannot parse the same reply.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.App;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.protocols.MSGPacket;

import java.util.HashSet;
import java.util.Set;

public class NotificationsTask extends NetworkTask<Set<ImNotification>> {
    private static final String TAG = "1m_NotificationsTask";
    private static final String TAG_LOG = "NotificationsTask ";

    public static final int NOTIF_COUNT_BYTES_COUNT = 2;

    public static final int NOTIF_TIME_BYTES_COUNT = 8;
    public static final int NOTIF_TYPE_BYTES_COUNT = 2;
    public static final int NOTIF_NUMBER_OR_TEXT_LENGTH_BYTES_COUNT = 2;

    @Override
    public synchronized Set<ImNotification> getResult() {
        setNeedAnswerToOut(true);
        if (getOut() != null) {
            Set<ImNotification> set = new HashSet<ImNotification>();
            MSGPacket packet = getOut();
            try {
                set = packet.getNotifications();
            } catch (Exception e) {
                App.addLog(TAG_LOG + "getResult() Exception" + e);
                e.printStackTrace();
            }
            setOut(null);
            return set;
        }
        return null;
    }
}
