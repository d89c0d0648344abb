package com.Mivolin.model.data.groups;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of Group (channel IDs) and SystemChannel (channels). The list stays null until set.
 */
public abstract class GroupsInterface<T> implements Serializable {

	protected ArrayList<T> channelList;

	private String name;

	private String image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public ArrayList<T> getChanellsList() {
		return channelList;
	}

	public void setChanellsList(ArrayList<T> channelList) {
		this.channelList = channelList;
	}
}
