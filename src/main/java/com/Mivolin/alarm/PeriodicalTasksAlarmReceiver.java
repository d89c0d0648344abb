/*
 * Schedules an inexact repeating alarm that wakes the device every fifteen minutes of elapsed
 * time. The receiver does not run any task itself: each firing becomes a broadcast on the
 * "com.mivolin.broadcast.messeging.data.in" action with the needSendPeriodicalTasks command in its
 * "command" extra. setAlarm and cancelAlarm both get their PendingIntent from getPendingIntent,
 * which always builds the same explicit intent with request code 0, so cancelAlarm matches the
 * alarm that setAlarm registered.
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
import com.Mivolin.osmesseging.Commands;

/**
 * Repeating alarm that asks the service to send its periodical tasks (user data, systems).
 */
public class PeriodicalTasksAlarmReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "PeriodicalTasksAlarmReceiver ";

    /**
     * Used both as the repeat interval and as the delay before the first firing, because setAlarm
     * adds it to the current elapsed time.
     */
    private static final long PERIOD = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    @Override
    public void onReceive(Context context, Intent intent) {
        App.addLog(TAG_LOG + "onReceive()");
        Intent commandIntent = new Intent("com.mivolin.broadcast.messeging.data.in");
        // Whatever receives this action tells the request apart by the "command" extra.
        commandIntent.putExtra("command", Commands.needSendPeriodicalTasks);
        context.sendBroadcast(commandIntent);
    }

    public static void setAlarm(Context context) {
        App.addLog(TAG_LOG + "setAlarm()");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes one period later; the service sends the tasks itself at start.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PERIOD, PERIOD, getPendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        App.addLog(TAG_LOG + "cancelAlarm()");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingIntent(context));
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, PeriodicalTasksAlarmReceiver.class);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this intent and request code;
        // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
