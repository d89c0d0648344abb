/*
 * Despite its name an interface, listing the operations a data layer offers: login and activation,
 * fetching configurations and channels, reacting to channel state and internet status, switching
 * between background and focus work, and shutdown. Every method returns void.
 */
package com.Mivolin.model.data;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;

import java.util.ArrayList;

public interface DataAbstractClass {

    void setConnectionType(String value);

    void configurationJoined(Configuration conf);

    void stopSystem(String configName);

     void pingRequestFromClient();

    void needSendPeriodicalTasks();

    void onBackgroundWork();

    void onFocusWork();

    void onActivation(String data);

    void onLogin(String data, String data2, boolean isPassHash);

    void onSSIDReceived(String data);

    void isActivated();

    void isLogin();

    void getConfigurationsFromServer();

    void getAllConfigs();

    void getAllChannels();

    void onStateChanged(ArrayList<Channel> data);

    void onInetConnStatusReceived(String data);

    void deActivate();

    void unregisterReceivers();

    void offService();

    void handleVoiceCommand(String data);

    void connectToGateByServer();

    void showHackerAttack();

    void canselDialog();
}
