/*
 * Implements ClientInterface by turning each callback into a broadcast through a DataRequest or
 * DataResponse sender. Most calls pass the stored application context so the sender can broadcast.
 * The constructor also registers a DataRequestReceiwer for the data "in" action, which takes the
 * data facade and the settings listener. That registration lasts until unregisterReceivers is
 * called. Holding the receiver instance in a field lets the same object be removed later.
 */
package com.Mivolin.osmesseging.emulators;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;

import com.Mivolin.App;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.osmesseging.receiwers.data.DataRequestReceiwer;
import com.Mivolin.osmesseging.senders.data.DataRequest;
import com.Mivolin.osmesseging.senders.data.DataResponse;
import com.Mivolin.settings.listeners.DataSettingsListener;

import java.util.ArrayList;

public class ClientInterfaceEmulator implements ClientInterface {

    private static final String TAG = "1m_ClientInterfaceEmulator";

    /**
     * Must be the same instance that was registered, or unregisterReceiver cannot remove it.
     */
    private DataRequestReceiwer receiwer;
    private DataRequest request;
    private DataAbstractClass dataFacade;
    /**
     * Passed to almost every sender call, because the senders need a Context to broadcast.
     */
    private Context appContext;
    private DataResponse response;

    public ClientInterfaceEmulator(DataAbstractClass dataFacade, DataSettingsListener settingsListener, Context context) {
        this.dataFacade = dataFacade;
        this.appContext = context;
        // The receiver is built and registered in the constructor, so incoming requests can arrive
        // as soon as construction ends.
        receiwer = new DataRequestReceiwer(dataFacade, settingsListener);
        registerAppReceiver(context, receiwer, new IntentFilter("com.mivolin.broadcast.messeging.data.in"));
        request = new DataRequest();
        response = new DataResponse();
    }

    /**
     * The three-argument overload with an export flag exists from API 33 (Tiramisu).
     * RECEIVER_NOT_EXPORTED stops other apps' broadcasts from reaching the receiver. Older
     * versions use the plain overload, which has no flag.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void OnChangedChannel(ArrayList<Channel> channels) {
        request.onChangedChannel(channels, appContext);
    }

    @Override
    public void showDialog(String message) {
        request.showDialog(message, appContext);
    }

    @Override public void showDialog(Integer viewId, String message) {
        // The sender takes the message before the view id, the reverse of this method's
        // parameters.
        request.showDialog(message, viewId ,appContext);
    }

    @Override
    public void incrementDialog() {
        request.incrementDialog(appContext);
    }

    @Override
    public void stopDialog(boolean needUpdate) {
        request.stopDialog(needUpdate, appContext);
    }

    @Override
    public void logOut() {
        request.logOut(appContext);
    }

    @Override
    public void activateAnswer(ExceptionMessages message) {
        request.activateAnswer(message, appContext);
    }

    @Override
    public void loginAnswer(ExceptionMessages message, boolean shwDialog) {
        request.loginAnswer(message, shwDialog, appContext);
    }

    /**
     * Config lists, login and activation results, deactivation, system connection events and ping
     * answers go through the response sender; the other calls go through the request sender.
     */
    @Override
    public void setAllConfigs(ArrayList<Configuration> configs, boolean needRefreshProfile) {
        response.setAllConfigs(configs, appContext, needRefreshProfile);
    }

    @Override
    public void wasLogin(boolean isLogined, boolean needRefreshProfile) {
        response.isLogin(isLogined, needRefreshProfile, appContext);
    }

    @Override
    public void wasActivated(boolean isActivated) {
        response.isActivated(isActivated, appContext);
    }

    @Override
    public void onServiceCreated() {
        request.serviceCreated(appContext);
    }

    @Override
    public void onConfigurationLoaded(boolean fromSettings) {
        request.configurationLoaded(appContext, fromSettings);
    }

    @Override
    public void off() {
        request.off(appContext);
    }

    @Override
    public void unregisterReceivers() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so a
        // second call here would throw.
        appContext.unregisterReceiver(receiwer);
    }

    @Override
    public void showHackerAttack() {
        request.showHackerAttack(appContext);
    }

    @Override
    public void showCertificateFailedDialog() {
        request.showCertificateFailedDialog(appContext);
    }

    @Override
    public void showNeedUpdateAppDialog() {
        request.showNeedUpdateAppDialog(appContext);
    }

    @Override
    public void deActivate() {
        response.deActivate(appContext);
    }

    @Override
    public void onStartSystemConnecting(String name) {
        response.onStartSystemConnecting(appContext, name);
    }

    @Override
    public void onSystemConnected(String name) {
        response.onSystemConnected(appContext, name);
    }

    @Override
    public void onSystemDisconnected(String name) {
        response.onSystemDisconnected(appContext, name);
    }

    @Override
    public void setChannelState(int channelID, boolean isEnable) {
        App.printDebugLogToConsole(TAG, "setChannelState() channelID = " + channelID + ", isEnable = " + isEnable);
        // Unlike most calls, the channel, GPS, activation-failure and config requests pass no
        // context to the sender.
        request.setChannelState(channelID, isEnable);
    }

    @Override
    public void setChannelWaitingState(int channelID, boolean isWaiting) {
        request.setChannelWaitingState(channelID, isWaiting);
    }

    @Override
    public void buildAlertMessageNoGps() {
        request.buildAlertMessageNoGps();
    }

    @Override
    public void onPingFromService() {
        response.onPingFromService(appContext);
    }

    @Override
    public void showActivationStateFailed() {
        request.showActivationStateFailed();
    }

    @Override
    public void setConfig(String systemName) {
        request.setConfig(systemName);
    }
}
