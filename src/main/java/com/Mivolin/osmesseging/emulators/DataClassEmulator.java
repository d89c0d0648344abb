/*
 * Implements DataAbstractClass for the GUI side by forwarding each call as a broadcast through a
 * GuiRequest sender with the stored application context. The constructor registers two receivers,
 * one for the client "in" action and one for the client "out" action. Both hand what they receive
 * to the given ClientInterface. This closes the loop with the client emulator. Registration
 * happens at construction and stays until unregisterReceivers is called.
 */
package com.Mivolin.osmesseging.emulators;

import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;

import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.osmesseging.receiwers.gui.GuiRequestReceiwer;
import com.Mivolin.osmesseging.receiwers.gui.GuiResponseReceiwer;
import com.Mivolin.osmesseging.senders.gui.GuiRequest;

import java.util.ArrayList;

public class DataClassEmulator implements DataAbstractClass {
    private ClientInterface client;
    private GuiRequest senderManager;
    private GuiResponseReceiwer responseManager;
    private GuiRequestReceiwer requestManager;
    private Context appContext;

    public DataClassEmulator(ClientInterface client, Context appContext) {
        this.client = client;
        senderManager = new GuiRequest();
        // Both receivers get the same client, so requests and responses arriving by broadcast end
        // up at one ClientInterface.
        requestManager = new GuiRequestReceiwer(this.client);
        responseManager = new GuiResponseReceiwer(this.client);
        this.appContext = appContext;
        // Incoming requests and incoming responses use separate actions, so each receiver sees
        // only its own kind.
        registerAppReceiver(this.appContext, requestManager, new IntentFilter("com.mivolin.broadcast.messeging.client.in"));
        registerAppReceiver(this.appContext, responseManager, new IntentFilter("com.mivolin.broadcast.messeging.client.out"));
    }

    /**
     * Public and static, so it can be reused without an instance. From API 33 it registers with
     * RECEIVER_NOT_EXPORTED, keeping other apps' broadcasts out. Earlier versions use the overload
     * without a flag.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void configurationJoined(Configuration configuration) {
        senderManager.systemJoined(configuration, appContext);
    }

    @Override
    public void stopSystem(String systemID) {
        senderManager.stopSystem(appContext, systemID);
    }

    @Override
    public void getConfigurationsFromServer() {
        senderManager.getConfigurationsFromServer(appContext);
    }

    @Override
    public void onStateChanged(ArrayList<Channel> changedChanel) {
        // The changed-channel list is forwarded as given, with no filtering or copy here.
        senderManager.onChangedChannel(changedChanel, appContext);
    }

    @Override
    public void getAllConfigs() {
        senderManager.getAllSystem(appContext);
    }

    @Override
    public void canselDialog() {
        senderManager.canselDialog(appContext);
    }

    @Override
    public void handleVoiceCommand(String command) {
        senderManager.handleVoiceCommand(command, appContext);
    }

    @Override
    public void needSendPeriodicalTasks() {
    }

    @Override
    public void onLogin(String login, String password, boolean shwDialog) {
        // Credentials and the dialog flag are passed on unchanged; the sender decides how they
        // travel.
        senderManager.onLogin(login, password, shwDialog, appContext);
    }

    @Override
    public void onActivation(String code) {
        senderManager.onActivation(code, appContext);
    }

    @Override
    public void isLogin() {
        senderManager.isLogin(appContext);
    }

    @Override
    public void isActivated() {
        senderManager.isActivated(appContext);
    }

    @Override
    public void deActivate() {
        senderManager.deActivate(appContext);
    }

    @Override
    public void offService() {
        senderManager.offService(appContext);
    }

    @Override
    public void connectToGateByServer() {}

    @Override
    public void unregisterReceivers() {
        // Android throws IllegalArgumentException when a receiver is not registered. That is
        // swallowed here, so a repeated call returns quietly. If the first removal throws, the
        // second line is not reached.
        try {
            appContext.unregisterReceiver(requestManager);
            appContext.unregisterReceiver(responseManager);
        } catch (IllegalArgumentException e) {

        }

    }

    @Override
    public void setConnectionType(String connectionType) {
        senderManager.setConnectionType(appContext, connectionType);
    }

    @Override
    public void showHackerAttack() {
        senderManager.showHackerAttack(appContext);
    }

    @Override
    public void pingRequestFromClient() {
        senderManager.pingRequestFromClient(appContext);
    }

    @Override
    public void onInetConnStatusReceived(String status) {

    }

    @Override
    public void onSSIDReceived(String message) {

    }

    @Override
    public void onBackgroundWork() {
        senderManager.onBackgroundWork(appContext);
    }

    @Override
    public void onFocusWork() {
        senderManager.onFocusWork(appContext);
    }

    @Override
    public void getAllChannels() {
        senderManager.getAllChannels(appContext);
    }
}
