/*
 * Represents one gateway-level system as a group of channels. It holds the gateway ID bytes, the
 * protocol, the last address used to reach the gateway and an optional Security pair of channels.
 * The regular channels live in the inherited channelList. getChannelById searches that list first
 * and then the two security channels. Equality depends only on the gateway ID bytes. getSecurity
 * returns null until createSecurity has been called.
 */
package com.Mivolin.model.data.groups;

import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * Группа для отображения на системном уровне
 */
public class SystemChannel extends GroupsInterface<Channel> {

	/**
	 * Identity of the gateway: equals compares these bytes by content with Arrays.equals, so two
	 * instances whose arrays hold the same bytes are equal, and two null IDs also count as equal.
	 */
	private byte[] gateID;

	/**
	 * Stays null until createSecurity runs; getChannelById checks for null before touching it.
	 */
	private Security security = null;

	private Integer system_version;

	/**
	 * используемый протокол общения
	 */
	private Integer protocol;
	/**
	 * последний используемый адрес для связи со шлюзом.
	 */
	private String last_ip;

	public Integer getProtocol() {
		return protocol;
	}

	public void setProtocol(Integer protocol) {
		this.protocol = protocol;
	}

	/**
	 * Replaces any earlier Security object with a new one. Either argument may be null, which
	 * getChannelsAsArrayList and getChannelById both tolerate.
	 */
	public void createSecurity(SecurityTriggerChannel allertStatus, SecurityDiscretOut securityStatus) {

		security = new Security();
		security.setAllertStatus(allertStatus);
		security.setSecurityStatus(securityStatus);

	}

	public byte[] getGateID() {
		return gateID;
	}

	public void setGateID(byte[] gateID) {
		this.gateID = gateID;
	}

	public class Security implements Serializable {
		private SecurityDiscretOut securityStatus;
		private SecurityTriggerChannel allertStatus;

		public SecurityDiscretOut getSecurityStatus() {
			return securityStatus;
		}

		public void setSecurityStatus(SecurityDiscretOut securityStatus) {
			this.securityStatus = securityStatus;
		}

		public SecurityTriggerChannel getAllertStatus() {
			return allertStatus;
		}

		public void setAllertStatus(SecurityTriggerChannel allertStatus) {
			this.allertStatus = allertStatus;
		}

		/**
		 * Puts the security status first and the alert channel second, skipping whichever is
		 * unset. Returns null rather than an empty list when both are unset, so callers must check
		 * for null.
		 */
		public ArrayList<Channel> getChannelsAsArrayList() {

			ArrayList<Channel> channels = new ArrayList<>();
			if (getSecurityStatus() != null)
				channels.add(getSecurityStatus());
			if (getAllertStatus() != null)
				channels.add(getAllertStatus());
			if (getAllertStatus() == null && getSecurityStatus() == null)
				return null;

			return channels;
		}
	}

	public Security getSecurity() {
		return security;
	}

	/**
	 * метод получения канала по его ID
	 */
	public Channel getChannelById(Integer channelID) {
		try {
			// Linear scan of the inherited list; the first channel whose ID equals channelID is
			// returned, so with duplicate IDs later channels are never reached.
			for (int i = 0; i < channelList.size(); i++) {
				if (channelList.get(i).getID().equals(channelID)) {
					return channelList.get(i);
				}
			}

			// Security channels are checked only after the regular list, and the alert channel
			// before the security status; any exception in the whole search is printed and the
			// method returns null.
			if (security != null) {
				if (security.getAllertStatus() != null && security.getAllertStatus().getID().equals(channelID))
					return security.getAllertStatus();
				else if (security.getSecurityStatus() != null && security.getSecurityStatus().getID().equals(channelID))
					return security.getSecurityStatus();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getLast_ip() {
		return last_ip;
	}

	public void setLast_ip(String last_ip) {
		this.last_ip = last_ip;
	}

	public int getSystemVersion() {
		return system_version;
	}

	public void setSystemVersion(int systemVersion) {
		this.system_version = systemVersion;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof SystemChannel) {
			byte[] anotherID = ((SystemChannel) object).getGateID();
			return Arrays.equals(getGateID(), anotherID);
		} else {
			return false;
		}
	}
	
	

}
