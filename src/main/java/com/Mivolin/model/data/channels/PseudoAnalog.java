/*
 * Integer-valued channel with a list of ChannelCommand entries; lookups by name, value or code
 * scan it in order and return the first match, or null when none matches.
 */
package com.Mivolin.model.data.channels;

import java.util.ArrayList;

//This class has commands
public abstract class PseudoAnalog extends Channel<Integer>{


	protected ArrayList<ChannelCommand> commands = new ArrayList<ChannelCommand>();

	public ArrayList<ChannelCommand> getCommands() {
		return commands;
	}

	public void setCommands(ArrayList<ChannelCommand> commands) {
		this.commands = commands;
	}

	public ChannelCommand getCommandByName(String name){

		for (ChannelCommand com: this.commands)
			if (com.getName().equals(name)) return com;

		return null;
	}

	/**
	 * A null result here is what getCommandNameByCommandValue turns into an empty name.
	 */
	public ChannelCommand getCommandByValue(int value){

		for (ChannelCommand com: this.commands)
			if (com.getValue() == (value)) return com;

		return null;
	}

	public ChannelCommand getCommandByCode(int code){

		for (ChannelCommand com: this.commands)
			if (com.getCode() == (code)) return com;

		return null;
	}
}
