/*
 * Parses a version 1 binary configuration into the system header, channel list, per-channel
 * commands, groups and messages, filling the fields system, groupList, notificationChannelID and
 * messageList. parce runs the section parsers in a fixed order, and each one starts at the offset
 * where the previous one stopped and returns the offset after its own section. The order matters:
 * channels need the system object, and both commands and groups look up channels by ID in it.
 * Numbers and strings pass through Converter.reverseByteArray, strings are decoded as UTF-8, and
 * each section turns any exception into ConfigurationFailed.
 */
package com.Mivolin.configuration.versions;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.ConfigMessage;
import com.Mivolin.model.data.channels.Analog;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelCommand;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.network.Converter;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.notifications.MivoLinNotificationManager;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationV1 extends Configuration{
    private final static String TAG = "1m_ConfigurationV1";
    private static final String TAG_LOG = "ConfigurationV1 ";

    @Override
    public void parce(byte[] message) {
        // Cleared at the start of every parse; only the ArrayIndexOutOfBoundsException branch
        // below sets it.
        structureFailed = false;

        try {
            byte[] confXMLByte = new byte[message.length - 10];
            System.arraycopy(message, 0, confXMLByte, 0, message.length - 10);

            // Each section parser returns the offset just past its data, and that offset becomes
            // the start of the next section.
            int pointer = parceSystem(message);
            pointer = parceChannels(message, pointer);
            pointer = parceCommands(message, pointer);
            pointer = parceGroups(message, pointer);
            parceMessages(message, pointer);
        } catch(ArrayIndexOutOfBoundsException aioobException) {
            App.addLog(TAG_LOG + "parce() Exception " + aioobException);
            structureFailed = true;
        } catch (ConfigurationFailed confFailed) {
            // A section failed: the error is logged and the user is told that gate and app need
            // updating, while fields already filled by earlier sections stay as they are.
            App.addLog(TAG_LOG + "parce() Exception " + confFailed);
            MivoLinNotificationManager.getInstance(App.getContext()).failed(App.getContext().getResources().getString(R.string.notificationNeedUpdateGateAndApp));
        }
    }

    /**
     * Group section layout: one unsigned count byte, then for each group one leading byte, a
     * one-byte name length and name, a two-byte image length and image, a two-byte channel count
     * and that many two-byte channel IDs. Example: a 4-byte name, a 6-byte image and 3 channels
     * take 1+1+4+2+6+2+3*2 = 22 bytes.
     */
    private int parceGroups(byte[] message, int startPosition) throws ConfigurationFailed {
        int pointer = startPosition;

        try {
            int countOfGroups = message[pointer] & 0xFF;
            // Чтение списка групп
            List<Group> groupsList = new ArrayList<>();
            pointer++;

            for (int i = 0; i < countOfGroups; i++) {

                byte[] nextBytes;
                String name;
                String image;
                int count;
                ArrayList<Integer> channelList;

                // The leading byte of each group record is read only to move the pointer past it.
                nextBytes = new byte[1];
                nextBytes[0] = message[pointer];
                pointer++;
                // The & 0xFF reads the length as 0..255; without it a byte above 0x7F would give a
                // negative array size.
                nextBytes = new byte[message[pointer] & 0xFF];
                pointer++;
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                name = new String(Converter.reverseByteArray(nextBytes), "UTF-8");

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                count = byteToInt(Converter.reverseByteArray(nextBytes), false);
                nextBytes = new byte[count];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                image = new String(Converter.reverseByteArray(nextBytes), "UTF-8");

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                count = byteToInt(Converter.reverseByteArray(nextBytes), false);
                channelList = new ArrayList<>();
                for (int j = 0; j < count; j++) {
                    nextBytes = new byte[2];
                    System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                    pointer += nextBytes.length;
                    int channelId = byteToInt(Converter.reverseByteArray(nextBytes), false);

                    // An ID is kept only if the channel exists in the parsed channel list and,
                    // when security is configured, is neither the alert nor the security status
                    // channel. Other IDs are dropped silently, so a group can end up empty.
                    if ((system.getChannelById(channelId) != null && system.getSecurity() == null) ||
                            (system.getChannelById(channelId) != null && system.getSecurity() != null &&
                                    !system.getSecurity().getAllertStatus().getID().equals(channelId) &&
                                    !system.getSecurity().getSecurityStatus().getID().equals(channelId))) {
                        channelList.add(channelId);
                    }
                }

                Group group = new Group();
                group.setName(name);
                group.setImage(image);
                group.setChanellsList(channelList);
                groupsList.add(group);
            }

            // groupList ends up ordered as the parsed groups, then the group of ungrouped channels
            // if there is one, then the all-channels group if there is one.
            groupList.addAll(groupsList);

            if (createFreeGroup(groupsList) != null) {
                groupList.add(createFreeGroup(groupsList));
            }

            Group allGroup = createAllGroup();

            if (allGroup != null) {
                groupList.add(allGroup);
            }

        } catch (Exception e) {
            // Any failure, including reading past the end of the message, becomes
            // ConfigurationFailed, which makes parce show the update notification.
            App.addLog(TAG_LOG + "parceGroups() Exception = " + e);
            throw new ConfigurationFailed();
        }

        return pointer;
    }

    /**
     * Command section layout: a four-byte unsigned count, then for each command a two-byte channel
     * ID, a one-byte name length and name, and a four-byte minimum and maximum, both read
     * unsigned, giving 11 fixed bytes per command plus the name.
     */
    private int parceCommands(byte[] message, int startPosition) throws ConfigurationFailed {
        int pointer = startPosition;

        try {
            byte[] nextBytes;
            int countOfCommands;
            int channelId;
            String name;
            int minValue;
            int maxValue;

            nextBytes = new byte[4];
            System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
            pointer += nextBytes.length;
            countOfCommands = byteToInt(Converter.reverseByteArray(nextBytes), false);

            for (int i = 0; i < countOfCommands; i++) {
                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                channelId = byteToInt(Converter.reverseByteArray(nextBytes), false);
                nextBytes = new byte[1];
                nextBytes[0] = message[pointer];
                pointer += 1;
                byte[] stringByteArray = new byte[nextBytes[0] & 0xFF];
                System.arraycopy(message, pointer, stringByteArray, 0, stringByteArray.length);
                pointer += stringByteArray.length;
                name = new String(Converter.reverseByteArray(stringByteArray), "UTF-8");

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                minValue = byteToInt(Converter.reverseByteArray(nextBytes), false);

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                maxValue = byteToInt(Converter.reverseByteArray(nextBytes), false);

                // Commands attach only to channels that are PseudoAnalog in the parsed list;
                // commands for other channels are still read, which keeps the pointer aligned, and
                // then discarded.
                if(system.getChannelById(channelId) instanceof PseudoAnalog) {
                    ((PseudoAnalog)system.getChannelById(channelId)).getCommands().add(new ChannelCommand(channelId, name, minValue, maxValue));
                }
            }

        } catch (Exception e) {
            App.addLog(TAG_LOG + "parceCommands() Exception = " + e);
            throw new ConfigurationFailed();
        }

        return pointer;
    }

    /**
     * Lists every parsed channel ID in list order, or returns null for an empty list so that no
     * empty group is added. Service channels never appear here because parceChannels leaves them
     * out of the list.
     */
    private Group createAllGroup() {
        Group group = new Group();
        group.setName(App.getContext().getResources().getString(R.string.Groups_AllChannels));

        ArrayList<Integer> arrayList = new ArrayList<>();

        for (Channel channel :system.getChanellsList()) {
            arrayList.add(channel.getID());
        }
        if(arrayList.size() > 0) {
            group.setChanellsList(arrayList);
            return group;
        } else {
            return null;
        }
    }

    /**
     * Channel section layout: a two-byte count, then for each channel a 20-byte hash, a two-byte
     * ID, a one-byte name length and name, a flag byte, a type byte, four-byte minimum, maximum,
     * step and current value, a two-byte ratio, a one-byte measure length and measure, and a
     * two-byte image length and image. The fixed part is 20+2+1+1+1+16+2+1+2 = 46 bytes per record
     * plus the three strings.
     */
    private int parceChannels(byte[] message, int startPosition) throws ConfigurationFailed {
        int pointer = startPosition;

        try {
            byte[] nextBytes;
            int countOfChannels;
            ArrayList<Channel> channels;
            Channel channel;
            // Among records with type byte 0x06, the first becomes the actuator and the last of
            // the later ones becomes the trigger.
            SecurityTriggerChannel securityTriggerChannel = null;
            SecurityDiscretOut securityDiscretOutChannelActuator = null;
            // These flags are passed to ChannelBuilderV1 so it knows whether a security or weather
            // channel has already been built.
            boolean securityTriggerChannelFind = false;
            boolean weatherChannelFind = false;
            String name;
            boolean isHiddenChannel;
            byte channelType;
            int minVal;
            int maxVal;
            int currentVal;
            int step;
            int signes;
            String measure;
            String image;
            String channelIDHash;
            int channelId;

            nextBytes = new byte[2];
            System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
            pointer += nextBytes.length;
            countOfChannels = byteToInt(Converter.reverseByteArray(nextBytes), false);
            channels = new ArrayList<>();

            for (int i = 0; i < countOfChannels; i++) {
                nextBytes = new byte[20];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                // The 20 hash bytes are stored in message order as a hex string with spaces
                // removed.
                channelIDHash = Converter.bytesToHex(nextBytes).replace(" ", "");

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                channelId = byteToInt(Converter.reverseByteArray(nextBytes), false);

                nextBytes = new byte[1];
                nextBytes[0] = message[pointer];
                pointer += 1;
                byte[] stringByteArray = new byte[nextBytes[0] & 0xFF];
                System.arraycopy(message, pointer, stringByteArray, 0, stringByteArray.length);
                pointer += stringByteArray.length;
                name = new String(Converter.reverseByteArray(stringByteArray), "UTF-8");

                nextBytes = new byte[1];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                byte channelByte = nextBytes[0];
                // Bit 0 of the flag byte set means the channel is active; the whole byte also
                // selects the class in ChannelBuilderV1 and is stored as the channel type.
                isHiddenChannel = (nextBytes[0] & 0x01) != 0x01;

                nextBytes = new byte[1];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                channelType = nextBytes[0];
                // Notification and security channels are not added to the channel list
                boolean isServiceChannel = false;
                // IDs of type 0x04 records go to notificationChannelID and 0x06 records feed the
                // security pair, but neither kind is added to the channel list.
                if (channelType == 0x04 || channelType == 0x06) {
                    isServiceChannel = true;
                }

                if (channelType == 0x04) {
                    notificationChannelID.add(channelId);
                }

                channel = ChannelBuilderV1.build(channelByte, channelType, securityTriggerChannelFind, weatherChannelFind);

                channel.setChannelType(channelByte);

                // The flag is set after build, so only the first 0x05 record can become a weather
                // channel.
                if (channelType == 0x05) {
                    weatherChannelFind = true;
                }

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                // Minimum, maximum and current value are read signed, while step and ratio are
                // read unsigned.
                minVal = byteToInt(Converter.reverseByteArray(nextBytes), true);

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                maxVal = byteToInt(Converter.reverseByteArray(nextBytes), true);

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                step = byteToInt(Converter.reverseByteArray(nextBytes), false);

                nextBytes = new byte[4];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                currentVal = byteToInt(Converter.reverseByteArray(nextBytes), true);

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                signes = byteToInt(Converter.reverseByteArray(nextBytes), false);

                // Only Analog channels store these values, but every record carries them, so they
                // are always read to keep the pointer in step.
                if (channel instanceof Analog) {
                    ((Analog) channel).setMaxValue(maxVal);
                    ((Analog) channel).setMinValue(minVal);
                    ((Analog) channel).setSteps(step);
                    ((Analog) channel).setRatio(signes);
                    ((Analog) channel).setInitialValue(currentVal);
                }

                nextBytes = new byte[1];
                nextBytes[0] = message[pointer];
                pointer += 1;
                byte[] measureBytes = new byte[nextBytes[0] & 0xFF];
                System.arraycopy(message, pointer, measureBytes, 0, measureBytes.length);
                pointer += measureBytes.length;
                measure = new String(Converter.reverseByteArray(measureBytes), "UTF-8");
                if (channel instanceof Analog) {
                    ((Analog) channel).setMeasure(measure);
                }

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                byte[] imageBytes = new byte[byteToInt(Converter.reverseByteArray(nextBytes), false)];
                System.arraycopy(message, pointer, imageBytes, 0, imageBytes.length);
                pointer += imageBytes.length;
                image = new String(Converter.reverseByteArray(imageBytes), "UTF-8");

                channel.setImg(image);
                channel.setName(name);
                channel.setID(channelId);
                channel.setActive(!isHiddenChannel);
                channel.setIdHash(channelIDHash);

                if (!isServiceChannel) {
                    channels.add(channel);
                }
                // The cast matches ChannelBuilderV1, which returns SecurityTriggerChannel exactly
                // when securityTriggerChannelFind is already true.
                if (channelType == 0x06) {
                    if (securityTriggerChannelFind) {
                        securityTriggerChannel = (SecurityTriggerChannel) channel;
                    } else {
                        securityDiscretOutChannelActuator = (SecurityDiscretOut) channel;
                        securityTriggerChannelFind = true;
                    }
                }
            }
            // Replaces the system's channel list with the non-service channels in message order.
            system.setChanellsList(channels);

            // Security needs both an actuator and a trigger, so a single 0x06 record creates no
            // security.
            if (securityTriggerChannel != null && securityDiscretOutChannelActuator != null) {
                system.createSecurity(securityTriggerChannel, securityDiscretOutChannelActuator);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "parceChannels() Exception = " + e);
            throw new ConfigurationFailed();
        }

        return pointer;
    }

    /**
     * System header layout at offset 0: a 20-byte gate ID, a two-byte version, a one-byte name
     * length and name, one protocol byte, and a two-byte image length and image. Example: a 5-byte
     * name and a 3-byte image give 20+2+1+5+1+2+3 = 34, the offset where the channel section
     * starts.
     */
    private int parceSystem(byte[] message) throws ConfigurationFailed {
        int pointer = 0;

        try {
            SystemChannel systemChannel = new SystemChannel();

            byte[] nextBytes;
            nextBytes = new byte[20];
            System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
            pointer += nextBytes.length;
            // The gate ID is stored reversed from its message order; ConfigHelper compares these
            // stored bytes with Arrays.equals.
            systemChannel.setGateID(Converter.reverseByteArray(nextBytes));

            nextBytes = new byte[2];
            System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
            pointer += nextBytes.length;
            int version = byteToInt(Converter.reverseByteArray(nextBytes), false);
            systemChannel.setSystemVersion(version);

            nextBytes = new byte[1];
            nextBytes[0] = message[pointer];
            pointer += 1;
            byte[] stringByteArray = new byte[nextBytes[0] & 0xFF];
            System.arraycopy(message, pointer, stringByteArray, 0, stringByteArray.length);
            pointer += stringByteArray.length;
            String name = new String(Converter.reverseByteArray(stringByteArray), "UTF-8");
            systemChannel.setName(name);


            nextBytes = new byte[1];
            nextBytes[0] = message[pointer];
            pointer += 1;
            // The protocol byte is widened with its sign, so values from 0x80 upward become
            // negative.
            int protocol = (int) nextBytes[0];
            systemChannel.setProtocol(protocol);

            nextBytes = new byte[2];
            System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
            pointer += nextBytes.length;
            byte[] imageBytes = new byte[byteToInt(Converter.reverseByteArray(nextBytes), false)];
            System.arraycopy(message, pointer, imageBytes, 0, imageBytes.length);
            pointer += imageBytes.length;
            String image = new String(Converter.reverseByteArray(imageBytes), "UTF-8");
            systemChannel.setImage(image);

            // The field is assigned only after the whole header has been read, so a failure leaves
            // the previous system value in place.
            system = systemChannel;
        } catch (Exception e) {
            App.addLog(TAG_LOG + "parceCommands() Exception = " + e);
            throw new ConfigurationFailed();
        }

        return pointer;
    }

    /**
     * Reverses its input again before Converter.byteArrayToInt, so call sites that already
     * reversed pass the bytes through Converter.reverseByteArray twice; sign selects signed or
     * unsigned conversion.
     */
    private int byteToInt(byte[] bytes, boolean sign) {
        return Converter.byteArrayToInt(Converter.reverseByteArray(bytes), sign);
    }

    /**
     * Collects, under the localized other-channels name, the channels that appear in none of the
     * parsed groups; returns null when every channel is grouped or the list is empty.
     */
    private Group createFreeGroup(List<Group> groupsArray) {
        Group group = new Group();
        group.setName(App.getContext().getResources().getString(R.string.Groups_OtherChannels));

        ArrayList<Integer> arrayList = new ArrayList<>();

        for (Channel channel : system.getChanellsList()) {
            if (!checkChannel(channel, groupsArray)) {
                arrayList.add(channel.getID());
            }
        }
        if (arrayList.size() > 0) {
            group.setChanellsList(arrayList);
            return group;
        } else {
            return null;
        }
    }

    /**
     * Returns true if the channel's ID is listed in any of the given groups.
     */
    private boolean checkChannel(Channel channel, List<Group> groups) {
        boolean resoult = false;

        for (Group group : groups) {
            for (int i = 0; i < group.getChanellsList().size(); i++) {
                if (channel.getID() == group.getChanellsList().get(i)) {
                    resoult = true;
                    break;
                }
            }
        }
        return resoult;
    }

    /**
     * Message section layout: a one-byte unsigned count, then for each message a two-byte ID and a
     * two-byte text length followed by the text; each message becomes a ConfigMessage appended to
     * messageList.
     */
    private int parceMessages(byte[] message, int startPosition) throws ConfigurationFailed {
        int pointer = startPosition;

        try {
            int countOfMessages;
            byte[] nextBytes;

            countOfMessages = message[pointer] & 0xFF;
            pointer++;
            for(int i = 0; i < countOfMessages; i++) {
                ConfigMessage configMessage = new ConfigMessage();

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;

                configMessage.setMessageID(byteToInt(Converter.reverseByteArray(nextBytes), false));

                nextBytes = new byte[2];
                System.arraycopy(message, pointer, nextBytes, 0, nextBytes.length);
                pointer += nextBytes.length;
                byte[] messageTextBytes = new byte[byteToInt(Converter.reverseByteArray(nextBytes), false)];
                System.arraycopy(message, pointer, messageTextBytes, 0, messageTextBytes.length);
                pointer += messageTextBytes.length;
                configMessage.setMessageText(new String(Converter.reverseByteArray(messageTextBytes), "UTF-8"));

                messageList.add(configMessage);
            }
        } catch (Exception e) {
            App.addLog(TAG_LOG + "parceCommands() Exception = " + e);
            throw new ConfigurationFailed();
        }

        return pointer;
    }
}
