package com.Mivolin;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.Mivolin.gui.R;
import com.Mivolin.gui.dialogs.CopiesEmailAndSmsNotificationDialog;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.model.data.notifications.NotificationHelper;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.gate.GateController;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.CertificationTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;
import com.Mivolin.utils.OsHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that owns the shared connection state for the current configuration. It chooses between
 * a local gate connection and a server connection and passes system events to the client. Most
 * state is static and shared across instances.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener
{
    private static ClientInterface client;

    private static DataFacade facade;

    public static Configuration config;

    private static Context context;

    static private ConnectionTypes connectType;

    private SharedPreferences sp;

    private boolean isServerThreadRun;
    private boolean isGateThreadRun;

    private static String currentSSID = "";
    private static String prevInetConnStatus = "";

    private static boolean isConnectByGateRunning;
    private static boolean isIsTryLocalConnectThreadRunning;
    private static boolean isWorkAlreadyStopped;
    private static boolean needConnectToSystem;
    private static boolean needStopConnectionThread;

    private boolean prevAlarmValue;

    public void setConnectByGateRunning(boolean connectByGateRunning)
    {
        isConnectByGateRunning = connectByGateRunning;
    }

    private static boolean isConnectByServerThreadRunning = false;     // means that the thread "tryConnectByServer" is running now

    private boolean needToStop = false;

    public void setGateConfigurationFailed(boolean gateConfigurationFailed)
    {
        DataFacade.gateConfigurationFailed = gateConfigurationFailed;
    }

    /**
     * Starts a server connection for conf and, when the device is on the matching Wi-Fi, also a
     * local gate attempt. Returns early while no connection is wanted, when conf is null, or when
     * the server path is already connected.
     */
    public void tryConnectByServer(Configuration conf)
    {
        if (!needConnectToSystem)
        {
            App.addLog("DataFacade tryConnectByServer() RETURN, needConnectToSystem = false");
            return;
        }

        if (conf == null)
        {
            App.addLog("DataFacade tryConnectByServer() conf == NULL");
            return;
        }

        if (App.isConnectedToSystemByServer())
        {
            App.addLog("DataFacade tryConnectByServer() already connected to system");
            return;
        }
        App.addLog("DataFacade tryConnectByServer() gateConfigurationFailed = " + gateConfigurationFailed + " conf = " +
            conf.getSystem().getName() + ", config = " + (config == null ? "NULL" : config.getSystem().getName()));

        boolean isAlarm = false;
        if(config != null && conf != null)
        {
            // The incoming conf is stored in config before this early return, so only the first
            // call after a system change or a gate configuration failure stops here. For example,
            // if config names system A and conf names B, config becomes B and nothing connects; a
            // later call with B and no failure flag goes on.
            if(gateConfigurationFailed || !conf.getSystem().getName().equals(config.getSystem().getName()))
            {
                isAlarm = true;
            }
        }
        else
        {
            isAlarm = gateConfigurationFailed;
        }

        config = conf;
        if(isAlarm)return;

        App.addLog("DataFacade tryConnectByServer() App.getTryConSystemName() = " + App.getTryConSystemName() +
                ", isWorkAlreadyStopped =" + isWorkAlreadyStopped + " isIsTryLocalConnectThreadRunning = " +
                isIsTryLocalConnectThreadRunning + ", set wasCalledTryConnectByServer = true");

        wasCalledTryConnectByServer = true;
        App.addLog("DataFacade tryConnectByServer() isWorkAlreadyStopped =" + isWorkAlreadyStopped +
                " isIsTryLocalConnectThreadRunning = " + isIsTryLocalConnectThreadRunning + ", set wasCalledTryConnectByServer = true");


        // Connects only when the system being tried is this config's system and work has not been
        // stopped.
        boolean needToConnect = config != null && App.getTryConSystemName().equals(config.getSystem().getName()) &&
                !isWorkAlreadyStopped;

        if (!needToConnect)
            return;


        App.addLog("DataFacade tryConnectByServer() system =" + config.getSystem().getName());

        if (!ConnectionInformator.canConnectToConfigByServer(config))
            return;

        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                context.getResources().getString(R.string.notifConnectingToGateByServer));

        App.addLog("DataFacade tryConnectByServer() call setConnectionType(Server)");

        setConnectionType(ConnectionTypes.Server.toString());
        App.addLog("DataFacade tryConnectByServer() call joinToConfiguration()");
        joinToConfiguration(config);

        App.addLog("DataFacade tryConnectByServer() isIsTryLocalConnectThreadRunning = " + isIsTryLocalConnectThreadRunning +
                " currentSSID = " + currentSSID + " SSID from pref = " +
                (new SettingsManager(context, conf.getSystem()).getSettings(SettingsTabs.SSID)) +
                " UseGateConnection = " + ConnectionInformator.canConnectToConfigByGate(conf));

        // All double-quote characters are removed from the stored SSID before it is compared with
        // currentSSID.
        String configSsid = ((String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID)).replace(Character.toString('"'), "");
        String noSsidSetup = context.getResources().getString(R.string.prefGateSSIDNoSSID);

        // While the core service runs, the SSID check is skipped by treating the config as having
        // no SSID set up.
        if (OsHelper.isCoreServiceRunning())
        {
            configSsid = noSsidSetup;
        }

        // The local gate attempt starts only on the configured Wi-Fi (or with no SSID set up),
        // when the gate is allowed for this config, and when no local connect thread is running
        // yet.
        needToConnect =
                (currentSSID.equals(configSsid) ||
                        configSsid.equals(noSsidSetup)) && ConnectionInformator.canConnectToConfigByGate(config)
                        && !isIsTryLocalConnectThreadRunning;

        if (needToConnect)
        {
            App.addLog("DataFacade tryConnectByServer() call startTryConnectToGateLocally()");
            startTryConnectToGateLocally();
        }
    }

    private static boolean gateConfigurationFailed;

    /**
     * Restarts the network controller in root mode and runs a certification task on it. The
     * calling thread is blocked throughout, so this must not run on the main thread.
     */
    public void tryCertTask(final boolean isAutoActivation, final Configuration conf)
    {
        App.addLog("DataFacade tryCertTask()");

        final CertificationTask task = new CertificationTask();
        NetworkController controller = null;

        try
        {
            controller = NetworkController.getInstance(context, facade);
        }
        catch (InvalidSubjectDNNameException e)
        {
            e.printStackTrace();
            showHackerAttack();
        }

        if (controller != null)
        {
            controller.stop(false);

            //wait while controller stopping
           while (controller.isConnectToServer() || isConnectByServerThreadRunning)
           {
               try
               {
                  Thread.sleep(10);
               }
               catch (InterruptedException e)
               {
                   e.printStackTrace();
               }
           }

            // Root mode and the user-set flag are set before start() so the new session begins
            // with them.
            controller.setRoot(true);
            NetworkController.setIsUserSetServerConnection(true);

            App.printDebugLogToConsole("1m_DataFacade ", "tryCertTask() call controller.start()");
            controller.start();

            long timeout = System.currentTimeMillis() + 30000;
            // Waits up to 30000 ms for the server connection. On timeout the whole sequence runs
            // again from the top, including stopping the controller.
            while(!controller.isConnectToServer() && System.currentTimeMillis() < timeout)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if(!controller.isConnectToServer())
            {
                tryCertTask(isAutoActivation, conf);
                return;
            }

            controller.addTask(task);
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            long time = System.currentTimeMillis();

            Boolean result = null;
            // Polls the task result every 10 ms for up to 5000 ms. A null result means no answer
            // in time. An ActivationStateException ends the method at once.
            while (result == null && System.currentTimeMillis() < time + 5000L)
            {
                try
                {
                    result = task.getResult();
                }
                catch (ActivationStateException e)
                {
                    onActivationStateFailed();
                    e.printStackTrace();
                    return;
                }

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (result == null)
            {
                controller.stop(true);
                MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notifServerConnectionFailed));
                return;
            }

            if (!result)
            {
                controller.stop(true);
                client.showCertificateFailedDialog();
            }
            else
            {
                App.setIsCertificateValid(true);
                // With no current config the login path runs; otherwise the system given to this
                // call is joined.
                if (config == null)
                {
                    isLogin();
                }
                else
                {
                    joinToConfiguration(conf);
                }
            }
        }
    }

    /**
     * Shows copies of SMS and email notifications, either as a dialog or as a notification,
     * depending on the settings.
     */
    public void showCopiesOfSmsAndEmailNotifications(ArrayList<ReceivedNotif> list)
    {
        App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() notifications count = " + list.size());

        // Alarm copies are filtered out before the empty checks. The stored received notifications
        // are cleared on every return path.
        list = removeAlarmMessageIfAlarmWasShownAlready(list);

        if(list.size() == 0)
        {
            config.getReceivedNotifications().clear();
            return;
        }

        list = NotificationHelper.removeEmptyNotifications(list);

        App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() notifications without empty count = " + list.size());

        if(list.size() == 0)
        {
            config.getReceivedNotifications().clear();
            return;
        }

        for(ReceivedNotif msg : list)
        {
            App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " +
                    context.getResources().getString(R.string.event_getMessage_ID) + msg.getMessageID() +
                    ", " + context.getResources().getString(R.string.event_getMessage_text) + msg.getText());
        }

        if (((Boolean) new SettingsManager(getBaseContext(), config.getSystem()).getSettings(SettingsTabs.GetCopiesOfSmsAndEmailNotifications)))
        {
            // This preference chooses between opening the dialog and posting a status-bar
            // notification.
            if (!sp.getBoolean("notif_need_to_start_mainactivity", false))
            {
                App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " + context.getResources().getString(R.string.event_getMessage_show_dialog));
                // показать окно с сообщениями
                showCopiesEmailAndSmsActivity(list);
            }
            else
            {
                App.addLog("DataFacade showCopiesOfSmsAndEmailNotifications() " + context.getResources().getString(R.string.event_getMessage_show_notification));
                // создать нотификейшен
                createCopiesOfEmailAndSmsNotification(list);

            }
        }
        config.getReceivedNotifications().clear();
    }


    private ArrayList<ReceivedNotif> removeAlarmMessageIfAlarmWasShownAlready(ArrayList<ReceivedNotif> list)
    {
        // Removal works on a copy so the list being iterated is never changed. A message ID of -1
        // marks the alarm copy.
        ArrayList<ReceivedNotif> result = new ArrayList<>();
        result.addAll(list);
        for(ReceivedNotif n : list)
        {
            if(n.getMessageID() == -1 &&
                    sp.getBoolean("notif_was_alarm_shown_already", false))
            {
                result.remove(n);
            }
        }
        // The flag is reset after every call, so the alarm copy is suppressed at most once for
        // each time it was set.
        sp.edit().putBoolean("notif_was_alarm_shown_already", false).apply();
       return result;
    }


    private void showCopiesEmailAndSmsActivity(ArrayList<ReceivedNotif> list)
    {
        // The copy is needed because the list is cleared at the end of this method, before the
        // 2000 ms timer fires.
        final ArrayList<ReceivedNotif> tmpMessages = new ArrayList<>();
        tmpMessages.addAll(list);
        // If the dialog is already on top, the messages reach it by broadcast instead of a second
        // instance being started.
        if(App.isActivityAtTop(CopiesEmailAndSmsNotificationDialog.class))
        {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sendNewMessageToCopiesOfEmailAndSmsNotificationDialog(tmpMessages);
                }
            }, 2000);
        }
        else
        {
            Intent intent = new Intent(context, CopiesEmailAndSmsNotificationDialog.class);
            intent.putExtra("notif_copies_of_email_and_sms", list);
            intent.putExtra("notif_need_sound", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        list.clear();
    }

    private void sendNewMessageToCopiesOfEmailAndSmsNotificationDialog(ArrayList<ReceivedNotif> list)
    {
        Intent intent = new Intent("com.mivolin.broadcast.messaging.newmessage");
        intent.putExtra("message_copies_of_email_and_sms", list);
        sendBroadcast(intent);
    }

    private void createCopiesOfEmailAndSmsNotification(ArrayList<ReceivedNotif> list)
    {
        MivoLinNotificationManager.getInstance(context).receiveCopiesOfEmailAndSms(list);
    }

    /**
     * Saves the new channel values and passes them to the client and both controllers. It also
     * raises an alarm notification when the alarm channel turns on.
     */
    public void setChannelsValuesToClient(ArrayList<Channel> channels)
    {
        updateConfigInDB(channels);
        client.setConfig(config.getSystem().getName());

        // The config is reloaded from the database after the update, so both controllers get the
        // stored version.
        config = getConfigFromDbBySystemName(config.getSystem().getName());

        if(GateController.getInstance(context, facade) != null)
        {
            GateController.getInstance(context, facade).setConfiguration(config);
        }

        if (client != null)
        {
            ArrayList<Channel> filtered = new ArrayList<>();
            // Only channels with a non-null value reach the client; the logged count is the
            // unfiltered size.
            for (Channel ch : channels)
                if (ch.getValue() != null) filtered.add(ch);

            App.addLog("DataFacade setChannelsValuesToClient() call OnChangedChannel() channels.size = " + channels.size());
            client.OnChangedChannel(filtered);
        }

        Channel alarm = ChannelsHelper.getAlarmChannel(channels);
        if (alarm != null)
        {
            boolean newValueOfAlarm = ChannelsHelper.getChannelValueAsBoolean(alarm);
            sendAlarmNotifIfNecessary(prevAlarmValue, newValueOfAlarm);
            // prevAlarmValue is updated only after the check, so an alarm notification goes out
            // once per false-to-true change.
            prevAlarmValue = newValueOfAlarm;
        }

        try
        {
            NetworkController.getInstance(context, facade).setConfiguration(config);
        }
        catch (InvalidSubjectDNNameException e)
        {
            e.printStackTrace();
            showHackerAttack();
        }

    }

    private void sendAlarmNotifIfNecessary(boolean prevValueOfAlarm, boolean newValueOfAlarm)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "sendAlarmNotifIfNecessary() prevValueOfAlarm = " +
                prevValueOfAlarm + ", newValueOfAlarm = " + newValueOfAlarm);
        // Tests the field prevAlarmValue; the caller passes that same value as prevValueOfAlarm.
        if(!prevAlarmValue && newValueOfAlarm)
        {
            String sysName = "";
            try
            {
                // Any failure while reading the system name leaves the notification with an empty
                // name.
                sysName = config.getSystem().getName();
            }
            catch (Exception e)
            {
            }

            ImNotification notif = NotificationHelper.createDefaultAlarmNotif(sysName);
            HashSet<ImNotification> set = new HashSet<>(Collections.singletonList(notif));
            onNotificationsReceive(set);
        }
    }

    public void needUpdateApp()
    {
        needToStop = true;
        client.showNeedUpdateAppDialog();
    }

    public void setIsServerThreadRun(boolean is)
    {
        this.isServerThreadRun = is;
    }

    public void setIsGateThreadRun(boolean is)
    {
        this.isGateThreadRun = is;
    }

    static private AtomicInteger countLocalTryConnectDuringServerConnection = new AtomicInteger(0);
    static private boolean wasCalledTryConnectByServer;


    public void onSystemConnected(String systemName)
    {
        // A connection the user did not ask for is stopped right away.
        if (!App.isUserSetConnectionToSystem())
        {
            stopSystem(systemName);
            return;
        }

        // The gate takes precedence when both paths report a connection.
        connectType = App.isConnectedToSystemByGate() ? ConnectionTypes.Gate :
                ConnectionTypes.Server;

        App.addLog("DataFacade onSystemConnected set connectType = " + connectType);
        try
        {
            App.addLog("DataFacade onSystemConnected() systemName = " + systemName + ", setSystemConnectionState = true");
            App.setSystemConnectionState(systemName, true);

            App.setTryConSystemName("");
            App.setConSystemName(systemName);
        }
        catch (NullPointerException exc)
        {
            exc.printStackTrace();
        }

        client.onSystemConnected(systemName);

        // When both paths are up, the server path is stopped and the gate connection kept.
        if (App.isConnectedToSystemByGate() && App.isConnectedToSystemByServer())
        {
            stopNetworkController();
        }
    }

    public void onSystemDisconnectedFromServer(String systemName)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "onSystemDisconnectedFromServer() isConnectedToSystemByGate = " +
                App.isConnectedToSystemByGate());

        // The client hears of a disconnect only when the gate path is down too. The gate handler
        // below mirrors this.
        if (!App.isConnectedToSystemByGate())
            client.onSystemDisconnected(systemName);
    }

    public void onSystemDisconnectedFromGate(String systemName)
    {
        App.printDebugLogToConsole("1m_DataFacade ", "onSystemDisconnectedFromServer() isConnectedToSystemByServer = " +
                App.isConnectedToSystemByServer());

        if (!App.isConnectedToSystemByServer())
            client.onSystemDisconnected(systemName);
    }


    /**
     * Picks the connection path after a network change: on a matching Wi-Fi it rejoins by gate,
     * otherwise by server while any network is up.
     */
    @Override
    public void onInetConnStatusReceived(String newInetConStatus)
    {
        // Repeated statuses, and any status outside the Controlling state, are ignored.
        if (newInetConStatus.equals(prevInetConnStatus) || App.getState() != App.AppState.Controlling)
            return;

        App.addLog("DataFacade onInetConnStatusReceived() new status = " + newInetConStatus +
                " prevInetConnStatus = " + prevInetConnStatus);
        // The old status is kept for the location task decision at the end of this method.
        String tmpPrev = prevInetConnStatus;
        synchronized (prevInetConnStatus)
        {
            prevInetConnStatus = newInetConStatus;
        }

        // Each real status change resets the local-try counter and asks running connection threads
        // to stop.
        countLocalTryConnectDuringServerConnection.set(0);
        needStopConnectionThread = true;

        if (newInetConStatus.equals(NetState.Disabled.toString()))
        {
            if (config != null && App.getState() == App.AppState.Controlling)
            {
                stopSystem(config.getSystem().getName());
            }
        }
        else
        {
            App.addLog("DataFacade onInetConnStatusReceived() call stopInternetCheckingThread() in NetworkController and GateController");
            NetworkController.stopInternetCheckingThread();
            GateController.stopLocalNetworkChecking();
        }

        if(config != null && App.isUserSetConnectionToSystem())
        {
            // An empty currentSSID means the device is not on Wi-Fi.
            if(!newInetConStatus.equals(NetState.WiFi.toString()))
            {
                currentSSID = "";
            }
            else
            {
                currentSSID = NetworkManager.getWiFiSSID(context);

                //wait while SSID get
                while (currentSSID.equals(""))
                {
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    currentSSID = NetworkManager.getWiFiSSID(context);
                }

                if (App.getState() == App.AppState.Controlling)
                    App.resetDefaultWiFiConfForNetworkDeviceActivity();
            }

            String wifiSSID = (String) new SettingsManager(context, config.getSystem()).getSettings(SettingsTabs.SSID);

            // While the core service runs, the stored SSID is cleared so any Wi-Fi network matches
            // below.
            if (OsHelper.isCoreServiceRunning())
            {
                wifiSSID = "";
            }

            //if wi-fi was activated
            // try connect by gate or by server
            if ((newInetConStatus.equals(NetState.WiFi.toString())
                    && !App.isConnectedToSystemByGate() &&
                    ConnectionInformator.canConnectToConfigByGate(config) &&
                    (currentSSID.equals(wifiSSID) || wifiSSID.equals("") || wifiSSID.equals(context.getResources().getString(R.string.prefGateSSIDNoSSID)))))
            {
                // In both branches the running system is fully stopped before the same system is
                // rejoined with the new connection type.
                stopSystem(config.getSystem().getName());
                waitSystemStopping();
                App.setTryConSystemName(config.getSystem().getName());

                App.addLog("DataFacade onInetConnStatusReceived set connectType = Gate");
                connectType = ConnectionTypes.Gate;

                MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                        context.getResources().getString(R.string.notifTryGateConnect));

                App.addLog("DataFacade onInetConnStatusReceived() call joinToConfiguration() to system " +
                        config.getSystem().getName() + " by Gate");
                joinToConfiguration(config);
            }
            else if ((!newInetConStatus.equals(NetState.Disabled.toString()) && config != null &&
                    ConnectionInformator.canConnectToConfigByServer(config)))
            {
                stopSystem(config.getSystem().getName());
                waitSystemStopping();
                App.setTryConSystemName(config.getSystem().getName());

                App.addLog("DataFacade onInetConnStatusReceived set connectType = Server");
                connectType = ConnectionTypes.Server;

                MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
                        context.getResources().getString(R.string.notifConnectingToGateByServer));

                App.addLog("DataFacade onInetConnStatusReceived() call joinToConfiguration() to system " +
                        config.getSystem().getName() + " by Server");
                joinToConfiguration(config);
            }
        }

        // Location updates stop when the network goes down and restart only on the change from
        // Disabled to some other status.
        if (newInetConStatus.equals(NetState.Disabled.toString()))
        {

            App.addLog("DataFacade onInetConnStatusReceived() call stopLocationTask()");
            stopLocationTask();
        }
        else if (tmpPrev.equals(NetState.Disabled.toString()))
        {
            App.addLog("DataFacade onInetConnStatusReceived() call restartLocationTask()");
            restartLocationTask();
        }
    }

    @Override
    public void onSSIDReceived(String newSSID)
    {
        if (!currentSSID.equals(newSSID))
        {
            currentSSID = newSSID;
            prevInetConnStatus = NetState.Disabled.toString(); // makes the following WiFi status count as a change
            onInetConnStatusReceived(NetState.WiFi.toString());
        }
    }

    @Override
    public void pingRequestFromClient()
    {
        App.addLog("DataFacade pingRequestFromClient() ");
        if (client != null)
            client.onPingFromService();
    }


    private void saveConnToPref(String systemName, ConnectionTypes conTypeString)
    {
        SharedPreferences.Editor editor = sp.edit();
        // The same system name is saved under both keys.
        editor.putString("service_reconnect_system_name", systemName);
        editor.putString("service_prevent_system_name", systemName);
        editor.putString("service_conn_type", conTypeString.toString());
        editor.apply();
    }
}
