/*
 * Applies a channel-values answer from the server to a Configuration. It follows the same steps as
 * getConfigurationFromAnswer in the gate-connection task but without permissions and with a single
 * catch around the whole update. The constructor builds no request packet, so getResult can only
 * work on an answer already held in getOut(). The method is synchronized, so two calls on one task
 * cannot interleave updates to the same configuration.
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
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.protocols.MSGPacket;

import java.util.HashMap;

public class GetChannelsFromServer extends NetworkTask<Configuration> {

    private static final String TAG = "1m_GetChannelsFromServer";
    private static final String TAG_LOG = "GetChannelsFromServer ";

    private Configuration configuration;

    /**
     * Stores the Configuration that getResult mutates and returns; no outgoing packet or command
     * code is set.
     */
    public GetChannelsFromServer(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized Configuration getResult() throws ConfigurationFailed {

        // Set on every call, even when no answer is held and the method returns null.
        setNeedAnswerToOut(true);
        if (getOut() != null) {
            MSGPacket in = getOut();

            HashMap<Integer, ChannelInfo> channelValues;
            try {
                // Reads values and enable flags only. Unlike the gate-connection task, no
                // permissions are taken from the answer or written to channels.
                channelValues = in.getChannelValues();
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                channelValues = new HashMap<Integer, ChannelInfo>();
            }

            try {
                //Настройка каналов системы
                configuration.getReceivedNotifications().clear();
                for (int i = 0; i < configuration.getSystem().getChanellsList().size(); i++) {

                    int channelID = configuration.getSystem().getChanellsList().get(i).getID();

                    if (channelValues.get(channelID) != null) {
                        int value = channelValues.get(channelID).getValue();
                        boolean enable = channelValues.get(channelID).isEnable();
                    }

                    // A channel missing from the answer is reset to false only when it is an
                    // impulse channel and not DoubleDiscretOut or SeveralButtons. An exception
                    // here has no inner handler and reaches the catch at the end.
                    if (channelValues.get(channelID) == null
                            && !(configuration.getSystem().getChanellsList().get(i) instanceof DoubleDiscretOut)
                            && !(configuration.getSystem().getChanellsList().get(i) instanceof SeveralButtons)) {
                        if (configuration.getSystem().getChanellsList().get(i).getIsImpulse())
                            //Меняем значение каналов-импульсов, данных о которых не пришло
                            configuration.getSystem().getChanellsList().get(i).setValue(false);
                    }

                    // Channels without an entry in the answer keep their previous value and enable
                    // flag.
                    Channel channel = configuration.getSystem().getChannelById(channelID);
                    if (channel != null && channelValues.get(channelID) != null) {

                        App.printDebugLogToConsole(TAG, "getResult() channelID = " + channelID + ", value = " + channelValues.get(channelID).getValue());

                        // Boolean channels store value > 0, for example raw 1 gives true and 0
                        // gives false. Other channels store the raw int.
                        if(ChannelsHelper.isBooleanChannelValue(channel))
                            channel.setValue(channelValues.get(channelID).getValue() > 0);
                        else
                            channel.setValue(channelValues.get(channelID).getValue());
                        channel.setActive(channelValues.get(channelID).isEnable());
                    }
                }

                //Настройка статуса охраны и тревоги
                if (configuration.getSystem().getSecurity() != null) {

                    if (configuration.getSystem().getSecurity().getSecurityStatus() != null && channelValues.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()) != null) {
                        configuration.getSystem().getSecurity().getSecurityStatus().setValue(channelValues.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()).getValue() > 0);
                        configuration.getSystem().getSecurity().getSecurityStatus().setActive(channelValues.get(configuration.getSystem().getSecurity().getSecurityStatus().getID()).isEnable());
                    }

                    if (configuration.getSystem().getSecurity().getAllertStatus() != null && channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()) != null) {

                        // The stored alarm value is read before the overwrite below, so a
                        // notification is added only on a change from false to a positive value.
                        if (!configuration.getSystem().getSecurity().getAllertStatus().getValue()
                                && channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).getValue() > 0) {
                            ReceivedNotif receivedNotif = new ReceivedNotif();
                            receivedNotif.setMessageID(-1);
                            receivedNotif.setReceiveTime(System.currentTimeMillis());
                            receivedNotif.setSystemName(configuration.getSystem().getName());
                            receivedNotif.setText(App.getContext().getResources().getString(R.string.notifAlarm));
                            configuration.getReceivedNotifications().add(receivedNotif);
                        }
                        configuration.getSystem().getSecurity().getAllertStatus().setValue(channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).getValue() > 0);
                        configuration.getSystem().getSecurity().getAllertStatus().setActive(channelValues.get(configuration.getSystem().getSecurity().getAllertStatus().getID()).isEnable());
                    }
                }

                //Настройка канала уведомлений
                for (Integer idMessage : configuration.getNotificationChannelID()) {
                    // Each notification channel present in the answer adds one notification. Its
                    // message ID is the raw value and its text is looked up from that ID.
                    if (channelValues.get(idMessage) != null) {
                        ReceivedNotif receivedNotif = new ReceivedNotif();
                        receivedNotif.setMessageID(channelValues.get(idMessage).getValue());
                        receivedNotif.setReceiveTime(System.currentTimeMillis());
                        receivedNotif.setSystemName(configuration.getSystem().getName());
                        receivedNotif.setText(configuration.getMessageTextByMessageID(channelValues.get(idMessage).getValue()));
                        configuration.getReceivedNotifications().add(receivedNotif);
                    }
                }

                // Drops the answer so a later call returns null instead of reapplying it.
                setOut(null);

                return configuration;
            } catch (Exception ex) {
                // Any exception ends the update with ConfigurationFailed. The notification list
                // and channels handled so far stay as already modified.
                App.addLog(TAG_LOG + "getResult() Exception = " + ex);
                throw new ConfigurationFailed();
            }
        }

        return null;
    }
}
