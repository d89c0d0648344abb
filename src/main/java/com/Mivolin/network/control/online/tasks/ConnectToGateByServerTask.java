/*
 * Asks the server to connect to a gate and, once the answer arrives, turns it into a connection
 * result plus a refreshed configuration. The constructor fills the request packet with the gate
 * ID, the system version and the constant 2, and marks the task as waiting for an answer.
 * getResult reads the gate state from the answer. Only when its second element is -62 does it call
 * getConfigurationFromAnswer, which copies channel values, enable flags and permissions from the
 * answer into the shared Configuration, rebuilds its received-notification list and clears the
 * answer packet. Failures while applying values are logged and rethrown as ConfigurationFailed.
 */
package com.Mivolin.network.control.online.tasks;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ReceivedNotif;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.SeveralButtons;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ConnectToGateByServerTaskResult;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;

import java.util.HashMap;

public class ConnectToGateByServerTask extends NetworkTask<ConnectToGateByServerTaskResult> {

    private static final String TAG = "1m_ConnectToGateByServerTask";
    private static final String TAG_LOG = "ConnectToGateByServerTask ";

    /**
     * The caller's Configuration, updated in place and returned inside the result, so every holder
     * of this instance sees the new channel values and notifications.
     */
    private Configuration configuration;

    public ConnectToGateByServerTask(byte[] gateID, Configuration configuration) {

        this.configuration = configuration;
        MSGPacket in = new MSGPacket_v1();
        in.setCommandCode((byte) 75);
        // Parameter order is gate ID, system version, 2. configuration.getSystem() is dereferenced
        // here, so a Configuration without a system fails at construction rather than in
        // getResult.
        in.setParameters(new Object[]{gateID, configuration.getSystem().getSystemVersion(), 2});
        setIn(in);
        // The task waits for an answer until getResult consumes one, which sets this back to false
        // and resets the time marker to 0.
        setNeedAnswer(true);
        setCommandCode((byte) 75);
        setNeedAnswerToOut(false);
        setReadyAnswerToOut(false);
    }

    @Override
    public ConnectToGateByServerTaskResult getResult() throws ConfigurationFailed, ActivationStateException {

        // Returns null while no answer packet is present or the configuration has no system, so
        // callers get null rather than an exception in those cases.
        if(getOut() != null && configuration != null && configuration.getSystem() != null) {

            // Runs before any task state is reset, so if it throws, the need-answer flag and time
            // marker keep their previous values.
            checkServerState();

            Object[] responseFromGate = getOut().getGateStateFromServer();

            setNeedAnswer(false);
            setTimeMarker(0);
            ConnectToGateByServerTaskResult connectToGateByServerTaskResult = new ConnectToGateByServerTaskResult();
            boolean isConn = false;

            // Element 1 of the gate state must be a boxed Byte or the cast throws. Any value other
            // than -62 gives isConn false, and the result then carries no configuration.
            if(((byte)responseFromGate[1]) == -62)
                isConn = true;

            connectToGateByServerTaskResult.setConnection(isConn);
            // The configuration is refreshed only on a successful connection; a failed one leaves
            // the shared Configuration and its notification list untouched.
            if(isConn)
                connectToGateByServerTaskResult.setConfiguration(getConfigurationFromAnswer());
            return connectToGateByServerTaskResult;
        }
        return null;
    }

    /**
     * Applies the answer's channel data to the configuration and returns that same object, or null
     * when no answer is held. Because the answer is cleared at the end, a second call returns
     * null.
     */
    private Configuration getConfigurationFromAnswer() throws ConfigurationFailed {

        if (getOut() != null) {
            MSGPacket in = getOut();

            HashMap<Integer, ChannelInfo> channelValues;
            try {
                // Missing or short channel data becomes an empty map. Then no channel gets a new
                // value, but impulse channels are still reset to false by the loop below.
                channelValues = in.getChannelValuesWithPermissions();
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                channelValues = new HashMap<Integer, ChannelInfo>();
            }

            try{
                //Настройка каналов системы
                configuration.getReceivedNotifications().clear();
                // Walks every channel of the system. Each one gets either the impulse reset below
                // or the values from the answer, never both, because the two branches test
                // opposite presence of its ID.
                for(int i = 0; i < configuration.getSystem().getChanellsList().size(); i++) {

                    int channelID = configuration.getSystem().getChanellsList().get(i).getID();

                    // A channel absent from the answer that is neither DoubleDiscretOut nor
                    // SeveralButtons is reset only if it is an impulse channel. For example,
                    // impulse channel 5 missing from the map becomes false, while a missing
                    // non-impulse channel keeps its old value.
                    if (channelValues.get(channelID) == null
                            && !(configuration.getSystem().getChanellsList().get(i) instanceof DoubleDiscretOut)
                            && !(configuration.getSystem().getChanellsList().get(i) instanceof SeveralButtons)) {
                        if (configuration.getSystem().getChanellsList().get(i).getIsImpulse()){
                            //Меняем значение каналов-импульсов, данных о которых не пришло

                            try {
                                configuration.getSystem().getChanellsList().get(i).setValue(false);
                            }catch (Exception ex){
                                App.addLog(TAG_LOG + "getConfigurationFromAnswer() 1 Exception = " + ex +
                                        ", i = " + i + ", channelID = " + channelID +
                                        ", configuration.getSystem().getChanellsList().get(i) = " + (configuration.getSystem().getChanellsList().get(i) == null ?
                                        "NULL" : configuration.getSystem().getChanellsList().get(i).getName()));
                                // Aborts the whole update. The notification list was already
                                // cleared and channels before index i keep their new values, so
                                // the configuration is left partly updated.
                                throw new ConfigurationFailed();
                            }

                        }
                    }

                    // Values go to the channel returned by getChannelById. A channel with no entry
                    // in the answer keeps its previous value, enable flag and permissions.
                    Channel channel = configuration.getSystem().getChannelById(channelID);
                    if (channel != null && channelValues.get(channelID) != null) {
                        try {
                            // Boolean channels store value > 0, so raw 3 gives true and 0 or a
                            // negative number gives false. Other channels store the raw int.
                            if(ChannelsHelper.isBooleanChannelValue(channel))
                                channel.setValue(channelValues.get(channelID).getValue() > 0);
                            else
                                channel.setValue(channelValues.get(channelID).getValue());
                            channel.setActive(channelValues.get(channelID).isEnable());
                            channel.setPermissions(channelValues.get(channelID).getPermissions());
                        }catch (Exception ex){
                            App.addLog(TAG_LOG + "getConfigurationFromAnswer() 2 Exception = " + ex +
                                    ", channel = " + (channel == null ? "NULL" : channel.getName()));
                            throw new ConfigurationFailed();
                        }
                    }
                }

                //Настройка статуса охраны и тревоги
                try {
                    // The security and alarm status channels are handled here rather than in the
                    // loop above, and only when the answer has an entry for their IDs.
                    if (configuration.getSystem().getSecurity() != null) {

                        if (configuration.getSystem().getSecurity().getSecurityStatus() != null && channelValues.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()) != null) {
                            int channelID = configuration.getSystem().getSecurity().getSecurityStatus().getID();
                            configuration.getSystem().getSecurity().getSecurityStatus().setValue(channelValues.get(channelID).getValue() > 0);
                            configuration.getSystem().getSecurity().getSecurityStatus().setActive(channelValues.get(channelID).isEnable());
                            configuration.getSystem().getSecurity().getSecurityStatus().setPermissions(channelValues.get(channelID).getPermissions());
                        }

                        if (configuration.getSystem().getSecurity().getAllertStatus() != null && channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()) != null) {
                            // Compares the stored alarm value before it is overwritten below, so a
                            // notification is added only on a change from false to a positive raw
                            // value. Moving the setValue call above this check would suppress
                            // every alarm notification.
                            if (!configuration.getSystem().getSecurity().getAllertStatus().getValue()
                                    && channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).getValue() > 0) {
                                ReceivedNotif receivedNotif = new ReceivedNotif();
                                // The alarm notification uses message ID -1 and the localized
                                // alarm string instead of a text looked up by message ID.
                                receivedNotif.setMessageID(-1);
                                receivedNotif.setReceiveTime(System.currentTimeMillis());
                                receivedNotif.setSystemName(configuration.getSystem().getName());
                                receivedNotif.setText(App.getContext().getResources().getString(R.string.notifAlarm));
                                configuration.getReceivedNotifications().add(receivedNotif);
                            }
                            int channelID = configuration.getSystem().getSecurity().getAllertStatus().getID();
                            configuration.getSystem().getSecurity().getAllertStatus().setValue(channelValues.get(channelID).getValue() > 0);
                            configuration.getSystem().getSecurity().getAllertStatus().setActive(channelValues.get(channelID).isEnable());
                            configuration.getSystem().getSecurity().getAllertStatus().setPermissions(channelValues.get(channelID).getPermissions());
                        }
                    }
                }catch (Exception ex){
                    App.addLog(TAG_LOG + "getConfigurationFromAnswer() security channels Exception = " + ex);
                    throw new ConfigurationFailed();
                }

                //Настройка канала уведомлений
                try {
                    // Each configured notification channel present in the answer adds one
                    // notification whose message ID is the raw channel value. For example, value
                    // 12 gives message ID 12 and the text getMessageTextByMessageID(12).
                    for (Integer idMessage : configuration.getNotificationChannelID()) {
                        if (channelValues.get(idMessage) != null) {
                            ReceivedNotif receivedNotif = new ReceivedNotif();
                            receivedNotif.setMessageID(channelValues.get(idMessage).getValue());
                            receivedNotif.setReceiveTime(System.currentTimeMillis());
                            receivedNotif.setSystemName(configuration.getSystem().getName());
                            receivedNotif.setText(configuration.getMessageTextByMessageID(channelValues.get(idMessage).getValue()));
                            configuration.getReceivedNotifications().add(receivedNotif);
                        }
                    }
                }catch (Exception ex){
                    App.addLog(TAG_LOG + "getConfigurationFromAnswer() notifications block Exception = " + ex);
                    throw new ConfigurationFailed();
                }

                // Clearing the answer marks it as consumed, so the same packet is never applied
                // twice.
                setOut(null);
                return configuration;
            }catch (Exception ex){
                App.addLog(TAG_LOG + "getConfigurationFromAnswer() Exception = " + ex);
                throw new ConfigurationFailed();
            }
        }
        return null;
    }
}
