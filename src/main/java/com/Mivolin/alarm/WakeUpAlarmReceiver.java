/*
 * Keeps a repeating alarm that wakes the device every minute of elapsed time. Each firing calls
 * wakeUp on GateController and then on NetworkController. setWakeUpAlarm and cancelWakeUpAlarm
 * share getPendingIntent, which always builds the same explicit intent with request code 0, so the
 * cancel removes exactly the alarm that the set call registered.
 */
package com.Mivolin.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.Mivolin.App;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.NetworkController;

/**
 * Repeating alarm kept while the user holds a connection to a system (App.setUserSetConnectionToSystem):
 * it wakes the device and cuts short the sleeps of the gate and server connection threads.
 */
public class WakeUpAlarmReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "WakeUpAlarmReceiver ";

    /**
     * The shortest repeat AlarmManager keeps.
     */
    private static final long PERIOD = 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        App.addLog(TAG_LOG + "onReceive()");
        GateController.wakeUp();
        NetworkController.wakeUp();
    }

    public static void setWakeUpAlarm(Context context) {
        App.addLog(TAG_LOG + "setWakeUpAlarm()");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact repeating, unlike the inexact periodical-tasks alarm; the first firing comes one
        // period (60 000 ms) after now, not at once.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PERIOD, PERIOD, getPendingIntent(context));
    }

    public static void cancelWakeUpAlarm(Context context) {
        App.addLog(TAG_LOG + "cancelWakeUpAlarm()");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, WakeUpAlarmReceiver.class);
        // Same flags as the periodical alarm: FLAG_IMMUTABLE is added only from API 23, where the
        // constant exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
