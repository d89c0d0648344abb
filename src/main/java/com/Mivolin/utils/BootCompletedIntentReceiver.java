/*
 * On a broadcast, reads a boolean flag from the app's default shared preferences and, only when it
 * is set, starts the DataFacade service from a short-lived daemon thread. Each step is logged
 * through App.addLog, and a failure to start either the thread or the service is logged rather
 * than thrown.
 */
package com.Mivolin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.DataFacade;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

    private static final String TAG_LOG = "BootCompletedIntentReceiver ";
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the flag through the App context rather than the receiver's context; a missing key
        // counts as false, so no service starts.
        boolean isNeedRestartService = isNeedRestartService();
        App.addLog(TAG_LOG + "onReceive() needRestartService = " + 
                 isNeedRestartService);
        
        if (isNeedRestartService) {
            startDataFacade();
        }
    }
    
    private boolean isNeedRestartService() {
        
        SharedPreferences sharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(App.getContext());
        return sharedPreferences.getBoolean(
                "service_need_restart", 
                false);
    }

    private void startDataFacade() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    
                    // An exception from startService is caught inside the thread, so it is only
                    // logged and never reaches the broadcast caller.
                    App.getContext().startService(new Intent(App.getContext(),
                            DataFacade.class));
                } catch (Exception e) {

                    App.addLog(TAG_LOG + "startDataFacade() thread Exception" +
                               " = " + e);
                }
            }

        });

        thread.setDaemon(true);

        try {

            thread.start();
        } catch (Exception e) {

            App.addLog(TAG_LOG + "startDataFacade() Exception = " + e);
        }
    }
}
