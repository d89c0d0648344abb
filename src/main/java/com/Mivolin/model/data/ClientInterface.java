/*
 * Callbacks a client implements to receive results and state changes: login and activation answers
 * carrying an ExceptionMessages code, configuration and channel updates, system connect and
 * disconnect events, and requests to show, advance or stop dialogs. The interface itself sets no
 * order of calls.
 */
package com.Mivolin.model.data;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.configs.Configuration;

import java.util.ArrayList;

public interface ClientInterface {

    void setConfig(String config);

    void onPingFromService();

    void logOut();

    void wasActivated(boolean active);

    void onConfigurationLoaded(boolean wasConfsLoaded);

    void showDialog(String text);

    /**
     * Overload that takes a string resource id alongside the text.
     */
    void showDialog(Integer stringId, String text);

    void incrementDialog();

    void stopDialog( boolean light);

    void loginAnswer(ExceptionMessages exception, boolean isOnline);

    void activateAnswer(ExceptionMessages exception);

    void wasLogin(boolean isLoged, boolean isOnline);

    void off();

    void OnChangedChannel(ArrayList<Channel> changedChannels);

    void setAllConfigs(ArrayList<Configuration> configurationsList, boolean isSearchMode);

    void showCertificateFailedDialog();

    void setChannelWaitingState(int channelId, boolean isWaiting);

    void setChannelState(int channelId, boolean isActive);

    void onSystemDisconnected(String systemName);

    void onStartSystemConnecting(String systemName);

    void onSystemConnected(String gateUid);

    void buildAlertMessageNoGps();

    void unregisterReceivers();

    void deActivate();

    void showNeedUpdateAppDialog();

    void showHackerAttack();

    void showActivationStateFailed();

    void onServiceCreated();
}
