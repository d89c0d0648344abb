/*
 * Models a controller found by a Wi-Fi scan and is serializable. It holds connection data such as
 * SSID, MAC, direct and home-network status, the last working secret key and the previous gateway
 * MAC, plus descriptive data and the controller's channels and parameters. Static members give the
 * SSID prefix used to recognise controllers and the port, password and address for direct access;
 * the address can be overridden by a preference. setType fills channels and parameters from
 * builders while they are still empty. Status titles and the default master-network address are
 * read from app resources, so the App context must exist before either is first used.
 */
package com.Mivolin.model.data.networkdevices;

import android.preference.PreferenceManager;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllerType;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.controllers.mode.ControllersChannelsBuilder;
import com.Mivolin.controllers.parameters.ControllerParametersBuilder;
import com.Mivolin.controllers.parameters.ControllersParameter;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.network.Converter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * <pre>
 * Класс контроллера умного дома обнаруженного Wi-Fi сканнером
 * </pre>
 */
public class NetworkDevice implements Serializable {

	public static final String TAG = "1m_NetworkDevice";
	public static final String TAG_LOG = "NetworkDevice ";

	/**
	 * Правильный префикс ssid сети контроллера.
	 * По нему происходит автоматическое его распознавание.
	 */
	public static final String SSID_PREFIX = "STATION1M";

	/**
	 * PORT для доступа к контроллеру по Wi-Fi
	 */
	public static final int PORT = 80;

	/**
	 * PASSWORD для доступа к контроллеру по Wi-Fi
	 */
	public static final String PASSWORD = "station1m";

	/**
	 * IP-адрес контроллера
	 */
	public static final String IP_STRING = "192.168.254.1";

	/**
	 * IP-адрес контроллера
	 */
	public static final byte[] IP = new byte[] { (byte) 192, (byte) 168, (byte) 254, (byte) 1 };

	/**
	 * IP-адрес контроллера из настройки "network_device_ip", по умолчанию IP_STRING
	 */
	public static String getIpString() {
		// Reads the default shared preferences on every call, so a changed setting applies
		// immediately; when the key is absent, IP_STRING is returned.
		return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getString("network_device_ip", IP_STRING);
	}

	public static byte[] getIp() {
		// Converts the preference-based string with Converter, so unlike the IP constant it
		// follows the user setting.
		return Converter.getIpByteArrayFromString(getIpString());
	}

	/**
	 * Each constant carries a localized title, which toString returns for display, and a fixed key
	 * that getStatusByKey uses for lookup.
	 */
	public enum Status implements Serializable {
		Connected(R.string.NetDevices_Status_Connected, "Connected"),
		WrongPassword(R.string.NetDevices_Status_WrongPassword, "WrongPassword"),
		APNotFound(R.string.NetDevices_Status_APNotFound, "APNotFound"),
		ConnectFailed(R.string.NetDevices_Status_ConnectFailed, "ConnectFailed"),
		NotConnected(R.string.NetDevices_Status_NotConnected, "NotConnected"),
		DirectControlWithPassword(R.string.controllers_Status_DirectControl_with_password, "Direct_Control_with_password"),
		HomeNetworkUndefined(R.string.controllers_Status_DirectControl_home_network_undefined, "Direct_Control_home_network_undefined"),
		Undefined(R.string.NetDevices_Status_Undefined, "Undefined");

		private String title;
		private String key;

		Status(int titleResourceId, String key) {
			// Enum constants are built once, so the title is resolved once when the enum first
			// loads and keeps that language afterwards.
			this.title = App.getContext().getResources().getString(titleResourceId);
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		public String toString() {
			return title;
		}

		/**
		 * Linear search over all constants comparing keys; an unknown key yields Undefined.
		 * searchKey must not be null because equals is called on it.
		 */
		public static Status getStatusByKey(String searchKey) {
			for (Status item : Status.values()) {
				if (searchKey.equals(item.getKey())) {
					return item;
				}
			}
			return Undefined;
		}

	}

	public enum State implements Serializable {
		EnableUnchecked, EnableChecked, Disable, Updating
	}

	/**
	 * Both the direct and the home-network status start as Undefined until a setter changes them.
	 */
	private Status status = Status.Undefined;
	private Status homeNetworkStatus = Status.Undefined;
	private String name;
	private String ssid;
	private String mac;
	private String capabilities;
	private String alias = "";
	private ControllerType type = ControllerType.Undefined;
	private String image = "";
	private String description;
	private boolean isSystemKey;
    /**
     * Null until setLastSuccessSecretKey is called.
     */
    private SecretKey lastSuccessSecretKey;
    private String prevGateMacForConnectionToThisController= "";

	/**
	 * Channels and parameters start empty so that the first setType fills them with the defaults
	 * for the type.
	 */
	private ArrayList<Channel> channels = new ArrayList<>();
	private ArrayList<ControllersParameter> parameters = new ArrayList<>();

	/**
	 * Firmware version and system ID both stay -1 until set.
	 */
	private int firmwareVersion = -1;
	private int systemId = -1;

	private Set<Integer> groupsIds = new HashSet<>();
	private State state = State.Disable;
    /**
     * Each new instance resolves this resource string, so construction itself needs the App
     * context.
     */
    private String ipInMasterNetwork =
            App.getContext()
                    .getResources()
                    .getString(R.string.NetDevices_ipInMasterNetworkUndefined);


	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getMAC() {
		return mac;
	}

	public void setMAC(String mac) {
		// Stores the form returned by ControllersHelper.getFormattedMac, so getMAC may differ from
		// the string that was passed in.
		this.mac = ControllersHelper.getFormattedMac(mac);
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getIpInMasterNetwork() {
		return ipInMasterNetwork;
	}

	public void setIpInMasterNetwork(String ipInMasterNetwork) {
		this.ipInMasterNetwork = ipInMasterNetwork;
	}

	/**
	 * Метод проверяет является ли ssid сети ssid контроллера умного дома. По
	 * префиксу. (Которые задается константой SSID_PREFIX).
	 * 
	 * @param ssid
	 *            проверяемый ssid
	 * @return true - если ssid соотвествует паттерну/выглядит как ssid
	 *         контроллера умного дома.
	 */
	public static boolean isSsidOfNetworkDevice(String ssid) {
		// True only when the SSID starts with SSID_PREFIX at index 0. The prefix followed by any
		// suffix matches, but the prefix placed after another character does not; a null ssid
		// throws.
		return ssid.indexOf(SSID_PREFIX) == 0;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ControllerType getType() {
		return type;
	}

	public void setType(ControllerType type) {
		this.type = type;

		// Defaults apply only to empty lists. Changing the type after the lists are filled keeps
		// the old channels and parameters, so to rebuild them first set empty lists through
		// setChannels and setParameters.
		if (channels.size() == 0) {
			initChannels(type);
		}

		if (parameters.size() == 0) {
			initParameters(type);
		}
	}

	private void initChannels(ControllerType cntrType) {
		// Replaces the current list with a new one from the builder rather than adding to it.
		channels = ControllersChannelsBuilder.buildDefaultChannels(cntrType);
	}

	private void initParameters(ControllerType cntrType) {
		parameters = ControllerParametersBuilder.build(cntrType);
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}

	/**
	 * Setting a non-empty list before setType stops the default channels from being built for the
	 * type.
	 */
	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}

	public ArrayList<ControllersParameter> getParameters() {
		return parameters;
	}

	public void setParameters(ArrayList<ControllersParameter> parameters) {
		this.parameters = parameters;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getSystemId() {
		return systemId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

    public String getPrevGateMacForConnectionToThisController() {
        return prevGateMacForConnectionToThisController;
    }

    public void setPrevGateMacForConnectionToThisController(String prevGateMacForConnectionToThisController) {
        this.prevGateMacForConnectionToThisController = prevGateMacForConnectionToThisController;
    }

    public SecretKey getLastSuccessSecretKey() {
        return lastSuccessSecretKey;
    }

    public void setLastSuccessSecretKey(SecretKey lastUsedSecretKey) {
        this.lastSuccessSecretKey = lastUsedSecretKey;
    }

    public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}


	public Status getHomeNetworkStatus() {
		return homeNetworkStatus;
	}

	public void setHomeNetworkStatus(Status homeNetworkStatus) {
		this.homeNetworkStatus = homeNetworkStatus;
	}

    public boolean isSystemKey() {
        return isSystemKey;
    }

    public void setIsSystemKey(boolean isSystemKey) {
        this.isSystemKey = isSystemKey;
    }
}
