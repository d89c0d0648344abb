/*
 * Declares the contract for a protocol packet: byte command codes as constants, plus methods to
 * get and set the sender and receiver IDs, data, data length and command code. Packets are built
 * with makePacket or makePacketWithoutCRC, fed bytes through the update overloads, cleared with
 * reset and checked with the CRC16 methods.
 */
package com.Mivolin.network;

public interface Packet {
	
	/**
	 * Interface fields are implicitly public static final; 65535 is the largest value two unsigned
	 * bytes hold.
	 */
	int max_value = 65535;
	int min_value = 0;
	
	public byte MMU_ACTIVATION = 65;
	public byte SERVER_KEY_EXCHANGE = 64;
	/**
	 * Codes above 127 need a (byte) cast and are stored as negative values, e.g. 128 as -128 and
	 * 135 as -121, so compare them as bytes or mask with 0xFF rather than against the int
	 * literals.
	 */
	public byte GATE_KEY_EXCHANGE = (byte)128;
	
	public byte SET_GATE_PARAMETERS_OVER_SERVER = 79;
	public byte SET_ONE_CHANNEL_VALUE_OVER_SERVER = 84;
	public byte SET_MANY_CHANNELS_VALUES_OVER_SERVER = 85;
	public byte SET_ONE_SCENARIO_STATE_OVER_SERVER = 86;
	public byte SET_MANY_SCENARIOS_STATES_OVER_SERVER = 87;
	
	public byte SET_GATE_PARAMETERS = (byte)129;
	public byte SET_ONE_CHANNEL_VALUE = (byte)132;
	public byte SET_MANY_CHANNELS_VALUES = (byte)133;
	public byte SET_ONE_SCENARIO_STATE = (byte)134;
	public byte SET_MANY_SCENARIOS_STATES = (byte)135;
	
	public byte GET_USER_DATA = 67;
	public byte GET_CHANNELS_VALUES = (byte)130;
	public byte GET_SCENARIOS_STATES = (byte)131;
	public byte GET_SYSTEM_TIME = 68;
	
	public byte GET_CHANNELS_VALUES_OVER_SERVER = 82;
	public byte GET_SCENARIOS_STATES_OVER_SERVER = 83;
	
	public byte image_code = 5;
	
	public byte GET_IMAGE = 69;
	public byte GET_SYSTEMS = 66;
	public byte GET_SYSTEM_CHANNELS = 70;
	public byte GET_SYSTEM_GROUPS = 71;
	public byte GET_SYSTEM_SCENARIOS = 72;
	public byte GET_SCENARIO_STEPS = 73;
	public byte GET_SYSTEM_TIMERS = 74;
	public byte GET_SYSTEM_CONDITIONS = 75;
	public byte GET_SUBCONDITIONS = 76;
	public byte GET_MESSAGES = 77;
	public byte GET_SYSTEM_LOGS = 78;
	
	public byte GET_EXTERNAL_CHANNELS_VALUES = 80;
	public byte SET_EXTERNAL_CHANNEL_VALUE = 81;

	public byte[] getSenderID();
	
	public void setSenderID(byte[] senderid);
	
	public byte[] getReceiverID();
	
	public void setReceiverID(byte[] id);
	
	public void setData(byte[] data);
	
	public byte[] getData();
	
	public byte[] getData_length();
	
	public void setData_length(byte[] data_length);
	
	public byte getCommand_code();
	
	public void setCommand_code(byte command_code);
	
	/**
	 * The encrypted flag chooses how the stored data is returned; the handling is up to each
	 * implementation.
	 */
	public byte[] getRecievedData(boolean encrypted);
	
	public byte[] makePacket(boolean encrypt, int msgNum);
	
	public byte[] makePacketWithoutCRC();
	
	/**
	 * This overload takes a boxed Byte, so a null argument can reach it; how that is handled is up
	 * to each implementation.
	 */
	public void update(Byte data);
	
	public void update(byte[] res_data);
	
	public void reset();
	
	/**
	 * checkCRC16 reports on the packet as a whole, while getCRC16 computes an int over whatever
	 * buffer is passed in.
	 */
	public boolean checkCRC16();
	
	public int getCRC16(byte[] buf);
	
	public int[] getChannelValues();
	
	public boolean checkGateID(byte[] id);
	
	/**
	 * The four parameter setters take Object, so the expected type for each is left to
	 * implementations.
	 */
	public void setParameter1(Object v);
	
	public void setParameter2(Object v);
	
	public void setParameter3(Object v);
	
	public void setParameter4(Object v);
	
}
