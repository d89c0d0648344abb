/*
 * Static helpers that keep the app's collection of network controllers consistent: they match
 * controllers by MAC, merge freshly scanned controllers with stored ones, hand out channel IDs,
 * and filter collections by status, state or system. Methods that return a set build a new one and
 * leave the input set itself untouched, though several of them change the contained NetworkDevice
 * and Channel objects in place. A status byte reported by a controller is decoded through the
 * STATUS_BIT masks into a NetworkDevice.Status. Parameter and channel values arrive as
 * number-keyed maps and are written onto the controller, after which Relay122 impulse flags are
 * recomputed from its parameters.
 */
package com.Mivolin.controllers;

import com.Mivolin.App;
import com.Mivolin.controllers.mode.ControllersChannelsBuilder;
import com.Mivolin.controllers.parameters.ControllersParameter;
import com.Mivolin.controllers.systems.ControllersSystem;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.utils.IDGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ControllersHelper {


    /**
     * Tells which of two operations, removing or adding controllers, is in progress; implementing
     * Serializable lets a value be stored with other serialized data.
     */
    public enum CheckingMode implements Serializable
    {
        Removing,
        Adding
    }

    private static final String TAG = "1m_ControllersHelper";
    public static final String NULL_MAC = "00:00:00:00:00:00";
    /**
     * Separator between a stored device name and its title; getDeviceTitleFromStoredDeviceName
     * cuts at its last occurrence.
     */
    public static final String TITLE_DIVIDER_IN_DEVICE_NAME = " - ";

    private static final String TAG_LOG = "ControllersHelper ";

    private static byte[] broadcastMac;
    /**
     * Created lazily on the first call and then shared: every caller receives the same six-byte
     * array of 0xFF, so writing into it changes it for all later callers.
     */
    public static byte[] getBroadcastMac()
    {
        if (broadcastMac == null)
        {
            broadcastMac = new byte[6];
            Arrays.fill(broadcastMac, (byte) 0xFF);
        }

        return broadcastMac;
    }


    /**
     * Two passes: first an exact match against the stored MAC, then a match against the stored MAC
     * upper-cased with colons removed, so "AABBCCDDEEFF" finds a device stored as
     * "aa:bb:cc:dd:ee:ff". macStr itself is never normalised, and null is returned when neither
     * pass matches.
     */
    public static NetworkDevice getControllerByMac(Set<NetworkDevice> devs, String macStr)
    {
        for(NetworkDevice dev : devs)
        {
            if (dev.getMAC().equals(macStr))
                return dev;
        }

        for(NetworkDevice dev : devs)
        {
            if (dev.getMAC().toUpperCase().replace(":", "").equals(macStr))
                return dev;
        }

        return null;
    }


    /**
     * Exact, case-sensitive comparison through macs.contains, with no colon-less fallback as in
     * getControllerByMac; the result is an unordered HashSet.
     */
    public static Set<NetworkDevice> getControllersWithMacs(Set<NetworkDevice> devices, Collection<String> macs)
    {
        Set<NetworkDevice> result = new HashSet<>();

        for(NetworkDevice device: devices)
        {
            if (macs.contains(device.getMAC()))
                result.add(device);
        }

        return result;
    }


    /**
     * IDs already held by any device's channels are collected first, so new IDs never clash with
     * existing ones. Each device's channels are then given fresh IDs in channel order, and the
     * devices are changed in place.
     */
    public static LinkedHashSet<NetworkDevice> setChannelsIdForNewControllers(LinkedHashSet<NetworkDevice> devices)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        Set<Integer> collectedIDs = getControllersChannelsIDs(devices);

        for (NetworkDevice dev : devices)
        {
            int neededIDsCount = dev.getChannels().size();
            // One request per device for exactly as many IDs as it has channels; the loop below
            // reads newIDs by index, so it relies on receiving that many.
            ArrayList<Integer> newIDs = IDGenerator.getSeveralFreeIDs(neededIDsCount,
                                                                        collectedIDs);

            for (int i = 0; i < neededIDsCount; i++)
                dev.getChannels().get(i).setID(newIDs.get(i));

            result.add(dev);
            // Reserving this device's IDs before the next iteration keeps two new devices in the
            // same call from receiving the same ID.
            collectedIDs.addAll(newIDs);
        }

        return result;
    }


    public static LinkedHashSet<NetworkDevice> setDefaultValueForNullChannelsIds(LinkedHashSet<NetworkDevice> devices)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        for (NetworkDevice dev : devices)
        {
            // The single-device overload changes and returns the same object, so the new set holds
            // the original devices in their original order.
            dev = setDefaultValueForNullChannelsIds(dev);
            result.add(dev);
        }

        return result;
    }


    /**
     * Gives -1 to every channel whose ID is null, so later code reading the IDs sees a number
     * instead of null; channels that already have an ID are left alone.
     */
    public static NetworkDevice setDefaultValueForNullChannelsIds(NetworkDevice dev)
    {
        for (Channel chan : dev.getChannels())
            if (chan.getID() == null)
                chan.setID(-1);

        return dev;
    }


    /**
     * Scanned controllers drive the result and keep their scan order. Each one found among the
     * stored controllers through getControllerByMac receives the stored data, and scanned
     * controllers with no stored match pass through unchanged.
     */
    public static LinkedHashSet<NetworkDevice> setStoredDataToScannedControllers(LinkedHashSet<NetworkDevice> storedControllers,
                                                                                 LinkedHashSet<NetworkDevice> scannedControllers)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        for (NetworkDevice scannedController : scannedControllers)
        {
            NetworkDevice storedController = getControllerByMac(storedControllers,
                                                                scannedController.getMAC());

            if (storedController != null)
                scannedController = setStoredDataToScannedController(storedController,
                                                                     scannedController);

            result.add(scannedController);
        }

        return result;
    }


    /**
     * Copies alias, system ID, type and parameters from the stored controller onto the scanned
     * one, then copies channel IDs index by index.
     */
    public static NetworkDevice setStoredDataToScannedController(NetworkDevice storedController,
                                                                                 NetworkDevice scannedController)
    {
        scannedController.setAlias(storedController.getAlias());
        scannedController.setSystemId(storedController.getSystemId());
        scannedController.setType(storedController.getType());

        for (int i = 0; i < scannedController.getChannels().size(); i++)
        {
            // When the stored controller has fewer channels, the out-of-range lookup throws and is
            // caught, so the extra scanned channels keep their own IDs. For example, 4 scanned and
            // 2 stored channels copy the IDs at indexes 0 and 1 only.
            try {
                scannedController.getChannels().get(i).setID(storedController.getChannels().get(i).getID());
            }
            catch (Exception e) {}
        }

        scannedController.setParameters(storedController.getParameters());

        return scannedController;
    }


    /**
     * Entries whose MAC appears among the changed controllers are dropped, and all changed
     * controllers are appended after the remaining ones, so a replaced controller moves to the
     * end. With [A, B, C] and a changed B, the result is [A, C, B']; a changed controller with a
     * new MAC is simply appended.
     */
    public static LinkedHashSet<NetworkDevice> replaceControllers(LinkedHashSet<NetworkDevice> listForChanging,
                                                                LinkedHashSet<NetworkDevice> changedController)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();
        result.addAll(listForChanging);

        Set<NetworkDevice> controllersToDelete = new HashSet<>();
        Set<String> macsOfNewControllers = getControllersMacs(changedController);

        for (NetworkDevice dev : result)
        {
            if (macsOfNewControllers.contains(dev.getMAC()))
                controllersToDelete.add(dev);
        }

        result.removeAll(controllersToDelete);
        result.addAll(changedController);

        return result;
    }


    /**
     * Keeps controllers whose status is Undefined, NotConnected or DirectControlWithPassword, in
     * input order.
     */
    public static LinkedHashSet<NetworkDevice> getDirectControlControllers(LinkedHashSet<NetworkDevice> devices)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        for (NetworkDevice device : devices)
            if (device.getStatus() == NetworkDevice.Status.Undefined
                    || device.getStatus() == NetworkDevice.Status.NotConnected
                    || isControllerStatusOfDirectControl(device))
                result.add(device);

        return result;
    }



    public static boolean isControllerStatusOfDirectControl(NetworkDevice dev)
    {
        return dev.getStatus() == NetworkDevice.Status.DirectControlWithPassword;
    }


    /**
     * An SSID equal to "STATION1M" is shown as the MAC upper-cased without colons. Any other SSID
     * loses its first ten characters, the literal plus one separator, so "STATION1M_Hall" becomes
     * "Hall". In both cases the title suffix from the stored name is appended.
     */
    public static String getNetworkDeviceTitleForShowing(NetworkDevice device)
    {
        try
        {
            String result = device.getSsid();
            String deviceTitle = getDeviceTitleFromStoredDeviceName(device);
            if (device.getSsid().equals("STATION1M"))
            {
                result = device.getMAC().replace(":", "").toUpperCase() + deviceTitle;

            }
            else
            {
                int lengthOfPrefix = "STATION1M".length() + 1;
                result = device.getSsid().substring(lengthOfPrefix, device.getSsid().length())
                         + deviceTitle;
            }

            return result;
        }
        catch (Exception e)
        {
            // Any exception, for example an SSID shorter than ten characters that makes substring
            // throw, falls back to showing the raw SSID.
            e.printStackTrace();
            return device.getSsid();
        }
    }


    /**
     * Returns the stored name from the last divider onward, divider included: "Lamp - Kitchen"
     * gives " - Kitchen". A name without the divider gives "".
     */
    public static String getDeviceTitleFromStoredDeviceName(NetworkDevice device)
    {
        String result = "";
        String storedName = device.getName();

        if (deviceNameContainsDeviceTitle(storedName))
            result = storedName.substring(storedName.lastIndexOf(ControllersHelper.TITLE_DIVIDER_IN_DEVICE_NAME));

        return result;
    }


    public static boolean deviceNameContainsDeviceTitle(String name)
    {
        return name.contains(ControllersHelper.TITLE_DIVIDER_IN_DEVICE_NAME);
    }


    /**
     * The status text is compared with the localised Connected string; only on a match is the IP
     * in the master network appended, giving "<status> (<ip>)".
     */
    public static String getNetworkDeviceSummaryForShowing(NetworkDevice device)
    {
        String sumResult = device.getStatus().toString();
        if (sumResult.equals(App.getContext().getResources().getString(R.string.NetDevices_Status_Connected)))
            sumResult += " ("+  device.getIpInMasterNetwork() +")";

        return sumResult;
    }


    /**
     * Union of the channel IDs of every device; duplicate IDs collapse into one entry.
     */
    public static Set<Integer> getControllersChannelsIDs(LinkedHashSet<NetworkDevice> networkDevices)
    {
        Set<Integer> channelsIDs = new HashSet<>();

        for (NetworkDevice networkDevice : networkDevices)
        {
            for (Channel channel : networkDevice.getChannels())
                channelsIDs.add(channel.getID());
        }

        return channelsIDs;
    }


    /**
     * Returns the first controller, in collection order, that owns a channel with this ID, or null
     * when no channel matches.
     */
    public static NetworkDevice getControllerByChannelID(Collection<NetworkDevice> controllers,
                                                         int channelID)
    {

        for (NetworkDevice networkDevice : controllers)
        {
            for (Channel channel : networkDevice.getChannels())
            {
                if (channel.getID() == channelID)
                    return networkDevice;
            }
        }

        return null;
    }


    public static final int CONTROLLER_STATUS_BYTE_FREE = 0b11110000;
    public static final int CONTROLLER_STATUS_BYTE_DIRECT_CONTROL_WITH_PASSWORD = 0b00001111;


    /**
     * Only the system-password bit is read: 0b00000011 gives DirectControlWithPassword, while
     * 0b00000010 gives NotConnected even though other bits are set.
     */
    public static NetworkDevice.Status getControllerStatus(byte statusByte)
    {
        if (ControllersHelper.isSystemPasswordSet(statusByte))
            return NetworkDevice.Status.DirectControlWithPassword;

        return NetworkDevice.Status.NotConnected;
    }


    /**
     * Bits are checked in a fixed priority: home network set, connected, not found, wrong
     * password, with ConnectFailed as the fallback. A byte with set, not-found and wrong-password
     * bits (0b00011010) yields APNotFound because not-found is checked first.
     */
    public static NetworkDevice.Status getHomeNetworkStatus(byte statusByte)
    {
        if (!isHomeNetworkSet(statusByte))
            return NetworkDevice.Status.HomeNetworkUndefined;

        if (isConnectedToHomeNetwork(statusByte))
            return NetworkDevice.Status.Connected;

        if (isHomeNetworkNotFound(statusByte))
            return NetworkDevice.Status.APNotFound;

        if (isWrongPasswordOfNetwork(statusByte))
            return NetworkDevice.Status.WrongPassword;

        return NetworkDevice.Status.ConnectFailed;
    }


    public static LinkedHashSet<NetworkDevice> getControllersByScanType(Collection<NetworkDevice> currentControllers,
                                                                        int scanType,
                                                                        ControllersSystem currentSystem)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        // Scan type 2 selects free controllers and 1 selects the current system's controllers; any
        // other value gives an empty set.
        switch (scanType)
        {
            // free controllers
            case 2:
                return getFreeControllers(currentControllers);

            // controllers of the current system
            case 1:
                return getControllersOfSystem(currentControllers, currentSystem);
        }

        return result;
    }


    /**
     * Result order follows the system's MAC list rather than the order of controllers, and a
     * controller matched by several MACs appears once. A null system gives an empty set.
     */
    public static LinkedHashSet<NetworkDevice> getControllersOfSystem(Collection<NetworkDevice> controllers,
                                                                      ControllersSystem system)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        if (system == null)
            return result;

        for (String mac : system.getControllersMac())
            for (NetworkDevice controller : controllers)
                if (mac.equals(controller.getMAC()))
                    result.add(controller);

        return result;
    }


    /**
     * Free means status NotConnected or Undefined; the order of allControllers is kept.
     */
    public static LinkedHashSet<NetworkDevice> getFreeControllers(Collection<NetworkDevice> allControllers)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();

        for (NetworkDevice controller : allControllers)
            if (controller.getStatus() == NetworkDevice.Status.NotConnected
                    || controller.getStatus() == NetworkDevice.Status.Undefined)
                result.add(controller);

        return result;
    }


    /**
     * Insertion-ordered; two controllers with the same MAC contribute one entry.
     */
    public static LinkedHashSet<String> getControllersMacs(Collection<NetworkDevice> controllers)
    {
        LinkedHashSet<String> macs = new LinkedHashSet<>();

        for (NetworkDevice controller : controllers)
            macs.add(controller.getMAC());

        return macs;
    }


    /**
     * Unordered set of controllers whose state equals the given one.
     */
    public static Set<NetworkDevice> getControllersWithState(Collection<NetworkDevice> controllers,
                                                             NetworkDevice.State state)
    {
        Set<NetworkDevice> result = new HashSet<>();

        for (NetworkDevice controller: controllers)
            if (controller.getState() == state)
                result.add(controller);

        return result;
    }


    /**
     * Changes every controller in place; nothing is copied.
     */
    public static void setStateToControllers(Collection<NetworkDevice> controllers, NetworkDevice.State state)
    {
        for (NetworkDevice controller : controllers)
            controller.setState(state);
    }


    /**
     * Channels are rebuilt from the type defaults when the controller holds another set of them
     * (the handshake builds the relay's); otherwise their names and impulse flags are kept. Any
     * channel missing from the map keeps its value.
     */
    public static void setChannelsValuesToController(NetworkDevice controller,
                                                      Map<Byte, Integer> newValuesOfChannels)
    {
        ArrayList<Channel> defaultChannels = ControllersChannelsBuilder.buildDefaultChannels(controller.getType());
        if (controller.getChannels().size() != defaultChannels.size())
            controller.setChannels(defaultChannels);

        for (Byte chNumber: newValuesOfChannels.keySet())
        {
            Channel chan = getChannelByNumb(controller, chNumber);
            if (chan == null)
                continue;

            int chValue = newValuesOfChannels.get(chNumber);

            // Boolean channels treat any positive value as on, so 2 gives true while 0 and
            // negatives give false; other channels take the integer as it is.
            if (ChannelsHelper.isBooleanChannelValue(chan))
                chan.setValue(chValue > 0);
            else
                chan.setValue(chValue);
        }
    }


    public static Channel getChannelByNumb(NetworkDevice controller, byte chNumb)
    {
        // chNumb is sign-extended for the comparison, so a byte of 0x80 matches only a channel
        // numbered -128. Null entries in the channel list are skipped, and null is returned when
        // nothing matches.
        for (Channel chan: controller.getChannels())
            if (chan != null)
                if (chan.getNumber().intValue() == chNumb)
                    return chan;

        return null;
    }


    /**
     * Delegates to the ControllersDbManager singleton for the controllers it stores for direct
     * control.
     */
    public static LinkedHashSet<NetworkDevice> getControllersFromDB()
    {
        return ControllersDbManager.getInstance().getControllersOfDirectControl();
    }


    /**
     * Any existing entry with the same MAC, found through getControllerByMac's two passes, is
     * removed and the given controller is appended at the end, so an updated controller moves to
     * the last position.
     */
    public static LinkedHashSet<NetworkDevice> updateController(LinkedHashSet<NetworkDevice> devices, NetworkDevice controller)
    {
        LinkedHashSet<NetworkDevice> result = new LinkedHashSet<>();
        result.addAll(devices);

        NetworkDevice deviceToReplace = getControllerByMac(result, controller.getMAC());
        if (deviceToReplace != null)
            result.remove(deviceToReplace);

        result.add(controller);

        return result;
    }


    /**
     * Turns a 12-character colon-free MAC into lower-case colon pairs: "AABBCCDDEEFF" gives
     * "aa:bb:cc:dd:ee:ff". Strings that already contain a colon or have another length are
     * returned unchanged.
     */
    public static String getFormattedMac(String macWithoutColon)
    {
        String result = macWithoutColon;

        if (macWithoutColon.contains(":"))
            return result;

        if (macWithoutColon.length() != 12)
            return result;

        macWithoutColon = macWithoutColon.toLowerCase();
        result = macWithoutColon.substring(0, 2) + ":" + macWithoutColon.substring(2, 4) + ":" +
                macWithoutColon.substring(4, 6) + ":" +macWithoutColon.substring(6, 8) + ":" +
                macWithoutColon.substring(8, 10) + ":" +macWithoutColon.substring(10, 12);

        return result;
    }


    public static final int CONTROLLER_HARDWARE_VERSION_UNDEFINED = 0;

    public static final int CONTROLLER_HARDWARE_VERSION_NS = 0x0A000000;
    public static final int CONTROLLER_HARDWARE_VERSION_NS1000 = 0x01000000;
    public static final int CONTROLLER_HARDWARE_VERSION_NS1010 = 0x01000100;
    public static final int CONTROLLER_HARDWARE_VERSION_NS1011 = 0x01000101;

    public static final int CONTROLLER_HARDWARE_VERSION_GATE100 = 0x02000000;
    public static final int CONTROLLER_HARDWARE_VERSION_RELAY120 = 0x02010000;
    public static final int CONTROLLER_HARDWARE_VERSION_RELAY122 = 0x02010100;
    public static final int CONTROLLER_HARDWARE_VERSION_GATE110 = 0x02000100;

    public static final int CONTROLLER_HARDWARE_VERSION_SWITCH110 = 0x02030000;
    public static final int CONTROLLER_HARDWARE_VERSION_LEAKAGE = 0x02050000;
    public static final int CONTROLLER_HARDWARE_VERSION_RELAY_TRETNIK = 0x02100010;
    public static final int CONTROLLER_HARDWARE_VERSION_RGB_DIMMER130_12_24 = 0x02020000;
    public static final int CONTROLLER_HARDWARE_VERSION_RELAY_TEMPERATURE_HUMIDITY = 0x02500200;


    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF100 = 0x02500100;
    /**
     * The bitwise OR sets the lowest bit of SONOFF100, giving 0x02500101.
     */
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF = CONTROLLER_HARDWARE_VERSION_SONOFF100 | 1;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF300 = 0x02500300;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_POWER = 0x02500500;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_SV = 0x02500600;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_TOUCH = 0x02500400;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_LED = 0x02500700;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_DUAL = 0x02500800;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_4CH = 0x02500900;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_T1_1 = 0x02500A01;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_T1_2 = 0x02500A02;
    public static final int CONTROLLER_HARDWARE_VERSION_SONOFF_T1_3 = 0x02500A03;


    public static final int CONTROLLER_VISUAL_TYPE_UNDEFINED = 0;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_ONE_IN_TWO_OUT = 1;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_TWO_IN_TWO_OUT = 2;
    public static final int CONTROLLER_VISUAL_TYPE_GATE_RF_IR_TEMPERATURE = 3;
    public static final int CONTROLLER_VISUAL_TYPE_RGB_DIMMER = 4;

    public static final int CONTROLLER_VISUAL_TYPE_RELAY_ONE_IN_ONE_OUT = 5;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_TEMPERATURE_HUMIDITY = 6;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_MOTION = 7;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_COUNTER = 8;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_POWER = 9;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_SV = 10;
    public static final int CONTROLLER_VISUAL_TYPE_DIMMER = 11;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_DUAL_WITH_BUTTON = 12;
    public static final int CONTROLLER_VISUAL_TYPE_LEAKAGE = 13;
    public static final int CONTROLLER_VISUAL_TYPE_RELAY_QUARTET = 14;
    public static final int CONTROLLER_VISUAL_TYPE_SWITCH_1 = 15;
    public static final int CONTROLLER_VISUAL_TYPE_SWITCH_2 = 16;
    public static final int CONTROLLER_VISUAL_TYPE_SWITCH_3 = 17;



    /**
     * Null arguments or an empty map return without changes; visual types other than the three
     * handled cases are ignored.
     */
    public static void setUiParameters(NetworkDevice controller, Map<Byte, String> paramIdAndUiValueMap)
    {
        if (controller == null || paramIdAndUiValueMap == null || paramIdAndUiValueMap.size() == 0)
            return;



        switch (controller.getType().getVisualType())
        {
            case CONTROLLER_VISUAL_TYPE_RELAY_ONE_IN_TWO_OUT:
                setUiParametersRelayOneInTwoOut(controller, paramIdAndUiValueMap);
                break;
            case CONTROLLER_VISUAL_TYPE_RELAY_TWO_IN_TWO_OUT:
                setUiParametersRelayTwoInTwoOut(controller, paramIdAndUiValueMap);
                break;

            case CONTROLLER_VISUAL_TYPE_GATE_RF_IR_TEMPERATURE:
                setUiParametersGateRfIrTemperature(controller, paramIdAndUiValueMap);
                break;
        }
    }




    private static void setUiParametersRelayOneInTwoOut(NetworkDevice controller,
                                                        Map<Byte, String> paramIdAndUiValueMap)
    {
    }


    /**
     * Map keys -1 and -2 name channels 0 and 1, keys -3 and -4 name channels 2 and 3. A key
     * missing from the map sets that name to null, and the controller needs at least four
     * channels.
     */
    private static void setUiParametersRelayTwoInTwoOut(NetworkDevice controller,
                                                        Map<Byte, String> paramIdAndUiValueMap)
    {
        // outputs
        controller.getChannels().get(0).setName(paramIdAndUiValueMap.get((byte) -1));
        controller.getChannels().get(1).setName(paramIdAndUiValueMap.get((byte) -2));

        // keys
        controller.getChannels().get(2).setName(paramIdAndUiValueMap.get((byte) -3));
        controller.getChannels().get(3).setName(paramIdAndUiValueMap.get((byte) -4));
    }


    private static void setUiParametersGateRfIrTemperature(NetworkDevice controller,
                                               Map<Byte, String> paramIdAndUiValueMap)
    {
    }


    /**
     * Builds "<type title> <n>" with the lowest n not yet used as an alias. If "<title> 1" and
     * "<title> 3" exist, the result is "<title> 2". An undefined type gives "".
     */
    public static String getDefaultAlias(Collection<NetworkDevice> devices, NetworkDevice newDevice)
    {
        ControllerType controllerType = newDevice.getType();

        String nameOfHardwareVersion = controllerType.getTitle();

        if (nameOfHardwareVersion.equals(App.getContext().getResources().getString(R.string.controllers_Type_Undefined)))
            return "";

        String alias = nameOfHardwareVersion + " " + getNextFreeNumberForAliasForControllerType(devices,
                                                                                               controllerType);

        return alias;
    }


    private static int getNextFreeNumberForAliasForControllerType(Collection<NetworkDevice> devices,
                                                            ControllerType controllerType)
    {
        String controllerTypeTitle = controllerType.getTitle();

        int number = 1;
        String aliasToCheck = controllerTypeTitle + " " + number;

        // Counts up from 1 and rescans every device for each candidate, so the cost grows with the
        // number of aliases already taken.
        while (isAliasExist(devices, aliasToCheck))
        {
            number++;
            aliasToCheck = controllerType.getTitle() + " " + number;
        }

        return number;

    }


    /**
     * Exact, case-sensitive equality on each device's alias.
     */
    private static boolean isAliasExist(Collection<NetworkDevice> devices, String alias)
    {
        for (NetworkDevice device : devices)
        {
            if (device.getAlias().equals(alias))
                return true;
        }

        return false;
    }


    /**
     * Each value is written to the controller parameter that has the same number. The first
     * exception stops the remaining updates and is logged, and channel impulse flags are refreshed
     * from the parameters either way.
     */
    public static void setParametersToController(NetworkDevice controller,
                                                 Map<Byte, Integer> newValuesOfParameters)
    {
        try
        {
            for (Byte parNumb : newValuesOfParameters.keySet())
            {
                ControllersParameter controllerParam = controller.getParameters().get(parNumb);
                controllerParam.setValue(newValuesOfParameters.get(parNumb));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            App.addLog(TAG_LOG + "setParametersToController() Exception = " + e);
        }

        updateChannelsTypeByParameters(controller);
    }


    /**
     * Only Relay122 derives channel types from its parameters; every other type leaves its
     * channels as they are.
     */
    public static void updateChannelsTypeByParameters(NetworkDevice controller)
    {
        switch (controller.getType())
        {
            case Relay122:
                setChannelsTypeByParameters_Relay122(controller);
                break;
            default:
                break;
        }
    }


    /**
     * Parameter 1 sets the impulse flag of channel 0, parameter 5 that of channel 1, parameter 9
     * that of channel 2 and parameter 11 that of channel 3. The parameters must already hold their
     * values, and the controller needs four channels.
     */
    private static void setChannelsTypeByParameters_Relay122(NetworkDevice controller)
    {
        boolean out1Impulse = ChannelsHelper.isImpulseByType(
                controller.getParameters().get(1).getValue());
        boolean out2Impulse = ChannelsHelper.isImpulseByType(
                controller.getParameters().get(5).getValue());

        boolean key1Impulse = ChannelsHelper.isImpulseByType(
                controller.getParameters().get(9).getValue());
        boolean key2Impulse = ChannelsHelper.isImpulseByType(
                controller.getParameters().get(11).getValue());

        App.printDebugLogToConsole(TAG,"setChannelsTypeByParameters_Relay122() "
                + "out1Impulse = " + out1Impulse + ", "
                + "out2Impulse = " + out2Impulse + ", "
                + "PARAM_NUMB_OUT1_TYPE.getValue() = "
                + controller.getParameters().get(1).getValue());


        controller.getChannels().get(0).setIsImpulse(out1Impulse);
        controller.getChannels().get(1).setIsImpulse(out2Impulse);

        controller.getChannels().get(2).setIsImpulse(key1Impulse);
        controller.getChannels().get(3).setIsImpulse(key2Impulse);
    }


    /*
        Status of network device
     */

    private static final int STATUS_BIT_SET_SYSTEM_PASSWORD_BIT = 0b00000001;
    /**
     * Each flag occupies its own bit of the status byte, so several can be set at once; the
     * decoders read them in a fixed priority.
     */
    private static final int STATUS_BIT_HOME_NETWORK_IS_SET = 0b00000010;
    private static final int STATUS_BIT_CONNECTED_TO_HOME_NETWORK = 0b00000100;
    private static final int STATUS_BIT_HOME_NETWORK_NOT_FOUND = 0b00001000;
    private static final int STATUS_BIT_WRONG_PASSWORD_OF_HOME_NETWORK = 0b00010000;



    /**
     * Same first two checks as getHomeNetworkStatus, but wrong password is checked before not
     * found, and NotConnected is the fallback. A byte with set, not-found and wrong-password bits
     * (0b00011010) yields WrongPassword here.
     */
    public static NetworkDevice.Status getStatus(byte statusByte)
    {
        if (!isHomeNetworkSet(statusByte))
            return NetworkDevice.Status.HomeNetworkUndefined;

        if (isConnectedToHomeNetwork(statusByte))
            return NetworkDevice.Status.Connected;

        if (isWrongPasswordOfNetwork(statusByte))
            return NetworkDevice.Status.WrongPassword;

        if (isHomeNetworkNotFound(statusByte))
            return NetworkDevice.Status.APNotFound;

        return NetworkDevice.Status.NotConnected;
    }



    /**
     * Takes the title of the type matching the hardware version, except that Relay122's title is
     * shown as "RELAY12X".
     */
    public static String getControllerTitleByHardwareType(int controllerHardwareVersion)
    {
        String controllerTitle = ControllerType.getTypeByHardwareVersion(controllerHardwareVersion)
                .getTitle();

        if (controllerTitle.equals(ControllerType.Relay122.getTitle()))
            controllerTitle = "RELAY12X";

        return controllerTitle;
    }


    /**
     * A null or empty collection gives false; otherwise the IP strings are compared exactly.
     */
    public static boolean isControllerWithIpInMasterNetwork(Collection<NetworkDevice> devices, String ipStr)
    {
        if (devices == null || devices.size() == 0)
            return false;

        for (NetworkDevice device : devices)
            if (device.getIpInMasterNetwork().equals(ipStr))
                return true;

        return false;
    }


    /**
     * Returns true for any arguments, so callers treat incoming channel data as newer.
     */
    public static boolean isNewerDataOfChannels(Map<String, Integer> controllersChannelsSystemNameAndNumbIds,
                                                String controllerSystemName, int deviceStartDataTimeSinceBootS)
    {
        return true;
    }


    /**
     * Mask test: for 0b00000011, 0b00000011 & 0b00000001 equals 0b00000001, so the result is true.
     * Sign extension of the byte does not affect the low five bits these helpers read.
     */
    public static boolean isSystemPasswordSet(byte statusByte)
    {
        return (statusByte & STATUS_BIT_SET_SYSTEM_PASSWORD_BIT) == STATUS_BIT_SET_SYSTEM_PASSWORD_BIT;
    }


    public static boolean isHomeNetworkSet(byte statusByte)
    {
        return (statusByte & STATUS_BIT_HOME_NETWORK_IS_SET) == STATUS_BIT_HOME_NETWORK_IS_SET;
    }


    public static boolean isConnectedToHomeNetwork(byte statusByte)
    {
        return (statusByte & STATUS_BIT_CONNECTED_TO_HOME_NETWORK) == STATUS_BIT_CONNECTED_TO_HOME_NETWORK;
    }


    public static boolean isHomeNetworkNotFound(byte statusByte)
    {
        return (statusByte & STATUS_BIT_HOME_NETWORK_NOT_FOUND) == STATUS_BIT_HOME_NETWORK_NOT_FOUND;
    }

    public static boolean isWrongPasswordOfNetwork(byte statusByte)
    {
        return (statusByte & STATUS_BIT_WRONG_PASSWORD_OF_HOME_NETWORK) == STATUS_BIT_WRONG_PASSWORD_OF_HOME_NETWORK;
    }
}
