package com.Mivolin;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.ConfigMessage;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.online.tasks.ConnectToGateByServerTask;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ConnectToGateByServerTaskResult;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.settings.listeners.DataSettingsListener;

/**
 * Service that keeps connection state in static fields, so every instance shares one
 * configuration, client and set of running flags.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener{

    private static DataFacade facade;

    private static boolean isConnectByServerThreadRunning;
    private static boolean needStopConnectionThread, isConnectByGateRunning;
    private String message = "";
    private static Context context;
    private static ClientInterface client;
    public static Configuration config;
    private static boolean systemTariffInfoTaskFailed;
    private static ConnectionTypes connectType;
    private SharedPreferences sp;

    /**
     * Connects to the configured system's gate through the server on background threads and
     * returns right after starting them. Later outcomes reach the user as notifications and change
     * the shared flags and configuration.
     */
    @Override
    public void connectToGateByServer() {
        App.addLog("DataFacade connectToGateByServer() isConnectByServerThreadRunning = " + isConnectByServerThreadRunning +
                " App.isConnectedToSystemByServer() = " + App.isConnectedToSystemByServer());

        // A held configuration with no channel list is marked as structure-failed and the user is
        // told to update. No connection is tried.
        if (config != null && config.getSystem().getChanellsList() == null) {
            config.setStructureFailed(true);
            MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notificationNeedUpdateGateAndApp));
            return;
        }

        if (!ConnectionInformator.canConnectToConfigByServer(config)) {
            App.addLog("DataFacade connectToGateByServer() RETURN, banned connect to config by server");
            return;
        }

        // Connects only when nothing is already running or connected, a target system name has
        // been tried, and the user enabled the connection.
        if (facade.config == null || facade.config.getSystem().getChanellsList() == null || isConnectByServerThreadRunning || isConnectByGateRunning ||
                App.isConnectedToSystemByServer() || App.getTryConSystemName().equals("") || !App.isUserSetConnectionToSystem()) {
            return;
        }

        if (facade.config != null) {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() config.getMessageList().size = " + facade.config.getMessageList().size());

        for (ConfigMessage curMes : facade.config.getMessageList()) {
            App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() curMes = " + curMes.getMessageID() + ", text = " + curMes.getMessageText());
        }
        }

        // The outer thread records the target system and then hands off to connectThread. Both are
        // daemon threads, so neither keeps the process alive.
        final Thread startConnectToGateByServerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                App.addLog("DataFacade connectToGateByServer() startConnectToGateByServerThread() run()");

                // The try-name and the server-connection setting change only when the
                // configuration names a system.
                if (facade.config != null && facade.config.getSystem() != null && facade.config.getSystem().getName() != null) {
                    App.setTryConSystemName(facade.config.getSystem().getName());
                    NetworkController.setIsUserSetServerConnection(true);

                }

                Thread connectThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        App.addLog("connectToGateByServer() run connectThread ");

                        // The flag is set here, inside the inner thread, not before it starts.
                        // Every exit path below must reset it to false, or the guard above would
                        // turn down every later connect request.
                        isConnectByServerThreadRunning = true;
                        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectingToGateByServer));

                        // Without an allowed Internet connection the thread only notifies and
                        // ends.
                        if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {/*No allowed Internet connection*/
                            App.addLog("connectToGateByServer() connectThread = " + hashCode() + " " + context.getResources().getString(R.string.notifNoAllowedInternetConnection));

                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifNoAllowedInternetConnection));
                        } else {
                            if (facade.config != null && !facade.config.getStructureFailed()) {
                                App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() connectThread = " + hashCode() + "call getTariffsOfAllSystemsFromServerAndSaveThemToDb()");

                                if (getTariffsOfAllSystemsFromServerAndSaveThemToDb()) {
                                    App.addLog("DataFacade connectToGateByServer() connectThread all tariffs has been update successfully");
                                } else {
                                    App.addLog("DataFacade connectToGateByServer() connectThread some tariff updating failed");
                                }

                                // A stop request seen after the tariff update ends the thread
                                // before any connection is made.
                                if (needStopConnectionThread) {
                                    isConnectByServerThreadRunning = false;
                                    return;
                                }

                                // A failed tariff task is retried by calling this method again.
                                // That call re-runs every guard and starts fresh threads, and this
                                // thread then ends.
                                if (systemTariffInfoTaskFailed) {
                                    isConnectByServerThreadRunning = false;
                                    connectToGateByServer();
                                    return;
                                }


                                byte gateID[] = facade.config.getSystem().getGateID();

                                // At least one of remote control or remote monitoring must be
                                // permitted for this gate, or the thread ends with an error toast.
                                if (!PermissionsHelper.canRemoteControl(gateID) && !PermissionsHelper.canRemoteMonitor(gateID)) {
                                    isConnectByServerThreadRunning = false;
                                    String msg = context.getResources().getString(R.string.controlAndMonitorBannedBySystemTariffText);

                                    MivoLinNotificationManager.showErrToast(context, msg);

                                    App.addLog("DataFacade connectToGateByServer() connectThread " + msg);
                                    return;
                                }

                                App.addLog("DataFacade connectToGateByServer() connectThread system = " + facade.config.getSystem().getName());

                                ConnectToGateByServerTask connectTask = new ConnectToGateByServerTask(facade.config.getSystem().getGateID(), facade.config);
                                NetworkController controller = null;

                                // If the controller cannot be obtained, the flag is cleared and
                                // the thread ends after showHackerAttack().
                                try {
                                    controller = NetworkController.getInstance(context, facade);
                                } catch (InvalidSubjectDNNameException e) {
                                    e.printStackTrace();
                                    isConnectByServerThreadRunning = false;
                                    showHackerAttack();
                                    return;
                                }

                                if (controller != null) {
                                    controller.setRoot(false);
                                    controller.setNecessityDefferedDisconnect(false);
                                    controller.setConfiguration(facade.config);
                                    client.setConfig(facade.config.getSystem().getName());
                                    NetworkController.setIsUserSetServerConnection(true);

                                    // The controller is started only when it is neither connected
                                    // nor running a connection thread, so an existing link or
                                    // attempt is reused.
                                    if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
                                        App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() connectThread call controller.start()");
                                        controller.start();
                                    }

                                    long startTime = System.currentTimeMillis();

                                    // Clearing the stop flag here means only a stop request raised
                                    // during the wait below ends this thread.
                                    needStopConnectionThread = false;

                                    // Waits at most 20000 ms for the server link, checking every
                                    // 10 ms (about 2000 checks). It ends early on a stop request
                                    // or on connection, and a timeout is handled below.
                                    while (!controller.isConnectToServer() && startTime + 20000 > System.currentTimeMillis() && !needStopConnectionThread) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (needStopConnectionThread) {
                                        isConnectByServerThreadRunning = false;
                                        return;
                                    }

                                    // After the 20 s timeout the controller is stopped, so no
                                    // half-open attempt stays behind.
                                    if (!controller.isConnectToServer()) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread no connection after 20 sec, ");
                                        isConnectByServerThreadRunning = false;
                                        controller.stop(false);
                                        return;
                                    }
                                    controller.addTask(connectTask);
                                    App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask was added");
                                    try {
                                        // Short pause so the task can run before its result is
                                        // first read.
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    ConnectToGateByServerTaskResult connectResult = null;

                                    needStopConnectionThread = false;

                                    // Polls the task every 500 ms while it is live, until a result
                                    // reports a connection. ConfigurationFailed only logs and
                                    // notifies, so the loop goes on while the task lives.
                                    // ActivationStateException ends the thread.
                                    while ((connectResult == null || !connectResult.isConnection()) && controller.isTaskLive(connectTask) && !needStopConnectionThread) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            connectResult = connectTask.getResult();
                                        } catch (ConfigurationFailed configurationFailed) {
                                            if (connectResult != null) {
                                                connectResult.setConnection(false);
                                            }
                                            App.addLog("DataFacade connectToGateByServer() connectThread configurationFailed система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            configurationFailed.printStackTrace();
                                            MivoLinNotificationManager.getInstance(context).failed(context.getResources().getString(R.string.notifConfigFailed));
                                        } catch (ActivationStateException e) {
                                            isConnectByServerThreadRunning = false;
                                            App.addLog("DataFacade connectToGateByServer() connectThread this device isn't activated");
                                            onActivationStateFailed();
                                            e.printStackTrace();
                                            return;
                                        }
                                    }

                                    if (needStopConnectionThread) {
                                        isConnectByServerThreadRunning = false;
                                        return;
                                    }

                                    App.addLog("DataFacade connectToGateByServer() connectThread result = " + connectResult +
                                            " connectTaskLive = " + controller.isTaskLive(connectTask) + " activationState = true");

                                    // A null result means the task died without answering. The
                                    // user is notified, and after 2 s the whole connect is tried
                                    // again.
                                    if (connectResult == null) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask не выполнена. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion() + ". Call connectToGateByServer() one more time");
                                        MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                        try {
                                            Thread.sleep(2 * 1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        isConnectByServerThreadRunning = false;
                                        connectToGateByServer();
                                        return;
                                    } else if (connectResult.isConnection()) {
                                        App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                        Configuration tempConf = connectResult.getConfiguration();
                                        // Channel values, active state and permissions from the
                                        // server copy go into the held configuration. It is stored
                                        // in the database before the controller and client get it.
                                        ConfigHelper.copyChannelsValueActiveAndPermissions(tempConf, facade.config);
                                        DBManager db = new DBManager(context);
                                        db.updateConfig(facade.config);
                                        App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() config ch0 permissions = " + facade.config.getSystem().getChannelById(0).getPermissions());
                                        MivoLinNotificationManager.getInstance(context).connectToGateByServer(facade.config.getSystem().getName());

                                        controller.setConfiguration(facade.config);
                                        client.setConfig(facade.config.getSystem().getName());
                                        App.setConnectedToSystemByServer(true, facade.config.getSystem().getName());
                                        onSystemConnected(facade.config.getSystem().getName());

                                        // The stored "was_on_task_removed" flag makes a successful
                                        // server connection switch to a Gate connection after a 5
                                        // s pause. The flag is cleared before stopSystem and the
                                        // rejoin, so a later connect does not repeat the switch.
                                        boolean wasOnTaskRemoved = sp.getBoolean("was_on_task_removed", false);

                                        if (wasOnTaskRemoved) {
                                            try {
                                                Thread.sleep(5000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }

                                            sp.edit().putBoolean("was_on_task_removed", false).apply();
                                            stopSystem(facade.config.getSystem().getName());
                                            connectType = ConnectionTypes.Gate;
                                            App.addLog("DataFacade connectToGateByServer 1 set connectType = " + String.valueOf(connectType));
                                            isConnectByServerThreadRunning = false;
                                            joinToConfiguration(facade.config);
                                            return;
                                        }
                                    } else {/*Not needed device state*/
                                        Object deviceState[] = connectTask.getOut().getGateStateFromServer();
                                        // Element 1 of the returned array must be a non-null Byte,
                                        // or this unboxing cast throws.
                                        byte curStateGate = (Byte) deviceState[1];

                                        App.printDebugLogToConsole("1m_DataFacade ", "connectToGateByServer() НС не перешел в нужный режим или версия системы не совпадает gateState = " + curStateGate);
                                        // Only the bit tests on the state byte pick the branch.
                                        // For example, 0x05 has bit 0x80 clear, so the system is
                                        // updated and the connection retried. 0x80 has the low six
                                        // bits zero and takes the second branch. 0x81 takes the
                                        // last branch.
                                        if ((curStateGate & 0x80) == 0) {/*Gate state mistake (Update system)*/
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена.Версия системы не совпадает, вызов обновления системы. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            // updateSystem may replace the stored configuration,
                                            // so the one with the same system name is reloaded
                                            // from the database before reconnecting.
                                            updateSystem(facade.config.getSystem(), true);
                                            DBManager db = new DBManager(context);
                                            for (Configuration curConf : db.getConfigurations()) {
                                                if (facade.config.getSystem().getName().equals(curConf.getSystem().getName())) {
                                                    setConfigInDataFacadeAndMainActivity(curConf);
                                                    break;
                                                }
                                            }
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена. Переподключение - система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            isConnectByServerThreadRunning = false;
                                            connectToGateByServer();
                                            return;
                                        } else if ((curStateGate & 0x3F) == 0) {
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена, но НС остался в обычном режиме - биллинг запретил. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                            controller.stop(false);
                                        } else {
                                            App.addLog("DataFacade connectToGateByServer() connectThread ConnectToGateByServerTask выполнена, но НС не перешел в режим прямого управления - шлюз. система " + facade.config.getSystem().getName() + " версия " + facade.config.getSystem().getSystemVersion());
                                            MivoLinNotificationManager.getInstance(context).connectionToServerFailed(getResources().getString(R.string.notifConnectToGateByServerFailed));
                                            controller.stop(false);
                                        }
                                    }
                                }
                            } else if (facade.config == null) {
                                App.addLog("DataFacade connectToGateByServer() connectThread facade.config == null");
                            } else {
                                App.addLog("DataFacade connectToGateByServer() connectThread StructureFailed");
                            }
                        }

                        // Common end for the paths that do not return early.
                        isConnectByServerThreadRunning = false;
                        App.addLog("DataFacade connectToGateByServer() stop connectThread = " + hashCode());
                    }
                });
                connectThread.setDaemon(true);

                App.addLog("DataFacade connectToGateByServer() start connectThread");

                connectThread.start();
            }
        });

        startConnectToGateByServerThread.setDaemon(true);

        App.addLog("DataFacade connectToGateByServer()  before while (isConnectThreadRunning)");
        // Holds the calling thread in 100 ms steps while a connect thread reports itself running.
        // The retries made from inside connectThread clear the flag before calling back in, so
        // they pass straight through.
        while (isConnectByServerThreadRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        App.addLog("DataFacade connectToGateByServer() start startConnectToGateByServerThread");
        startConnectToGateByServerThread.start();
    }

}
