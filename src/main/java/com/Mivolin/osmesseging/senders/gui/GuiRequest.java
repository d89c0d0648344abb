/*
 * Sends one-way requests from the UI to the messaging side as local broadcasts. Each public method
 * builds an Intent with the shared action "com.mivolin.broadcast.messeging.data.in" and, when the
 * request has a payload, adds it under a fixed extra key. It then hands the Intent to send, which
 * tags it with a Commands value, limits delivery to the caller's own package and broadcasts it.
 * The class keeps no fields, so any instance and any Context can serve each call, and no method
 * returns a result.
 */
package com.Mivolin.osmesseging.senders.gui;

import android.content.Context;
import android.content.Intent;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.osmesseging.Commands;

import java.util.ArrayList;

public class GuiRequest {

    /**
     * The list goes in under "occ" through the Serializable overload of putExtra, because
     * ArrayList is Serializable, so its Channel elements must also serialize for the broadcast to
     * carry them.
     */
    public void onChangedChannel(ArrayList<Channel> channels, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("occ", channels);
        send(intent, context, Commands.ChannelChanged);
    }

    /**
     * The system id travels as an int extra under "ggbsi" with Commands.GetGroupsBySystemID.
     */
    public void getGroupsBySystemId(int id, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("ggbsi", id);
        send(intent, context, Commands.GetGroupsBySystemID);
    }

    public void getAllSystem(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.GetAllSystem);
    }

    /**
     * The joined configuration is attached under "sj"; how it is stored depends on which putExtra
     * overload Configuration matches.
     */
    public void systemJoined (Configuration configuration, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("sj", configuration);
        send(intent, context, Commands.SystemJoined);
    }

    /**
     * Sends Commands.StopDialog with no payload; the method name does not change the command that
     * goes out.
     */
    public void canselDialog(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.StopDialog);
    }

    /**
     * A null systemName still gets put, so the receiver sees the "systemName" key with a null
     * value.
     */
    public void stopSystem(Context context, String systemName) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("systemName", systemName);
        send(intent, context, Commands.StopSystem);
    }

    /**
     * Three extras travel together: "login", "pass" and the boolean "state", which holds
     * isNewUser, so one Login command covers both new and existing users.
     */
    public void onLogin(String login, String pass, boolean isNewUser, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("login", login);
        intent.putExtra("pass", pass);
        intent.putExtra("state", isNewUser);
        send(intent, context, Commands.Login);
    }

    public void onActivation(String code, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("code", code);
        send(intent, context, Commands.Activation);
    }

    public void isLogin (Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.IsLogin);
    }

    public void isActivated (Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.IsActivation);
    }

    public void getSettings (Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.GetSettingsService);
    }

    /**
     * Every request carries its Commands value under "command", which lets one action string serve
     * all requests. Callers must add payload extras before calling, because the broadcast goes out
     * immediately. setPackage restricts delivery to receivers in this app's own package.
     */
    private void send (Intent intent, Context context, Commands command) {
        intent.putExtra("command", command);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void offService(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.OffService);
    }

    public void showHackerAttack(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.showHackerAttack);
    }

    public void showNeedUpdateAppDialog(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.showNeedUpdateAppDialog);
    }

    public void getConfigurationsFromServer(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.getConfigurationsFromServer);
    }

    /**
     * The connection type string goes under "conn_type" with Commands.SetConnectionType.
     */
    public void setConnectionType(Context context, String connType) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("conn_type", connType);
        send(intent, context, Commands.SetConnectionType);
    }

    public void pingRequestFromClient(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.pingRequestFromClient);
    }

    public void deActivate(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.deActivate);
    }

    public void onBackgroundWork(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.onBackgroundWork);
    }

    public void onFocusWork(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.onFocusWork);
    }

    public void getAllChannels(Context context) {
        send(new Intent("com.mivolin.broadcast.messeging.data.in"), context, Commands.GetAllChannels);
    }

    /**
     * The recognised text goes under "voice_command" and is paired with Commands.VoiceCommand.
     */
    public void handleVoiceCommand(String voiceCommand, Context context) {
        Intent intent = new Intent("com.mivolin.broadcast.messeging.data.in");
        intent.putExtra("voice_command", voiceCommand);
        send(intent, context, Commands.VoiceCommand);
    }
}
