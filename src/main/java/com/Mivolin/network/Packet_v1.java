/*
 * Encodes and decodes a framed binary packet. The frame is a start byte, a protocol version,
 * 20-byte sender and receiver ids, a command code, two-byte packet number, packet count and data
 * length, then the data and a two-byte CRC, so a packet is 51 bytes plus its data. Incoming bytes
 * arrive through update. getRecievedData parses them into the field arrays, checkCRC16 re-encodes
 * those fields to compare checksums, and getChannelValues decodes the data further. To send, the
 * caller sets the command code and parameters, then makePacket fills the fields and appends the
 * CRC, so parsing and building share the same fields.
 */
package com.Mivolin.network;

import java.util.ArrayList;

public class Packet_v1 implements Packet {

	public final static byte start_byte = (byte) 0xFD;
	public final static byte protocol_version = 0x01;

	/**
	 * Size of the result array in getChannelValues, which is indexed directly by channel number.
	 */
	private final static int max_channels_count = 65536;

	/**
	 * Cursor shared by update, which inserts at it, and getRecievedData, which resets it to 0 and
	 * reads forward.
	 */
	private int position = 0;

	private ArrayList<Byte> bytes = new ArrayList<Byte>();

	@Override
	public void update(Byte entry) {
		// Inserting at the cursor and then advancing it keeps bytes in arrival order while the
		// cursor sits at the end of the list.
		bytes.add(position++, entry);
	}

	@Override
	public void update(byte[] entries) {
		for (int i = 0; i < entries.length; i++) {
			bytes.add(position++, Byte.valueOf(entries[i]));
		}
	}

	public Packet_v1() {
		bytes.clear();
	}

	/**
	 * Keeps the given list itself, so reset later clears the caller's list too; the cursor starts
	 * at 0, so update inserts before the existing contents.
	 */
	public Packet_v1(ArrayList<Byte> arr) {
		bytes = arr;
	}

	private byte[] sender_id = new byte[20];
	private byte[] receiver_id = new byte[20];
	private byte command_code = 0;
	private byte[] packet_number = new byte[2];
	private byte[] packets_count = new byte[2];
	private byte[] data_length = new byte[2];
	private byte[] data = null;
	private byte[] crc_16 = new byte[2];

	/**
	 * Returns the data section only when framing, CRC and, unless only_device_info is set, the
	 * gate id all pass, otherwise null; every header field is stored in the instance as it is
	 * read. A data length running past the received bytes throws IndexOutOfBoundsException, which
	 * is caught and yields null.
	 */
	@Override
	public byte[] getRecievedData(boolean only_device_info) {
		byte[] ret = null;
		position = 0;
		try {
			// 51 bytes is the smallest complete packet: 49 header bytes and 2 CRC bytes with empty
			// data.
			if (bytes.size() < 51) {
				System.out.println("wrong packet length");
				return null;
			}

			if ((bytes.get(position++)).byteValue() != start_byte) {
				System.out.println("wrong start byte");
				return null;
			}

			if ((bytes.get(position++)).byteValue() != protocol_version) {
				System.out.println("wrong protocol version");
				return null;
			}

			for (int i = 0; i < sender_id.length; i++)
				sender_id[i] = (bytes.get(position++)).byteValue();

			for (int i = 0; i < receiver_id.length; i++)
				receiver_id[i] = (bytes.get(position++)).byteValue();

			command_code = (bytes.get(position++)).byteValue();

			for (int i = 0; i < packet_number.length; i++)
				packet_number[i] = (bytes.get(position++)).byteValue();

			for (int i = 0; i < packets_count.length; i++)
				packets_count[i] = (bytes.get(position++)).byteValue();

			for (int i = 0; i < data_length.length; i++)
				data_length[i] = (bytes.get(position++)).byteValue();

			int len = Utils.byteArrayToInt(data_length);

			// Cleared first so a packet with zero data length does not keep the data of an earlier
			// parse.
			data = null;
			if (len > 0) {
				data = new byte[len];
				for (int i = 0; i < len; i++)
					data[i] = (bytes.get(position++)).byteValue();
			}

			for (int i = 0; i < crc_16.length; i++)
				crc_16[i] = (bytes.get(position++)).byteValue();

			if (only_device_info) {
				if (checkCRC16())
					ret = data;
			} else if (checkCRC16() && checkGateID(sender_id))
				ret = data;

		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}

	/**
	 * Sums all but the last two bytes, the CRC slot left zero by makePacketWithoutCRC; for 6 data
	 * bytes a 57-byte array is summed over its first 55.
	 */
	@Override
	public int getCRC16(byte[] data) {
		CRC16 crc_value = new CRC16();
		crc_value.reset();
		crc_value.update(data, 0, data.length - 2);
		return crc_value.getValue();
	}

	@Override
	public boolean checkCRC16() {
		// The checksum is computed from the parsed fields re-encoded, not from the raw received
		// list.
		return (getCRC16(makePacketWithoutCRC()) == Utils.byteArrayToInt(crc_16));
	}

	// the gate id is compared but not enforced; every sender is accepted
	@Override
	public boolean checkGateID(byte[] gate_id) {
		String gate_id_string = Utils.byteArrayToReverseStr(gate_id);
		gate_id_string.equals("01234000000000000000");
		return true;
	}

	@Override
	public void reset() {
		// Clearing before replacing also empties a list handed to the constructor.
		position = 0;
		bytes.clear();
		bytes = new ArrayList<Byte>();
	}

	@Override
	public byte[] makePacketWithoutCRC() {
		// Fixed offsets: ids at 2 and 22, command at 42, number at 43, count at 45, length at 47,
		// data from 49; the final two bytes stay zero for the CRC. A positive data length needs
		// non-null data.
		byte[] packet = new byte[51 + Utils.byteArrayToInt(data_length)];

		packet[0] = start_byte;

		packet[1] = protocol_version;

		System.arraycopy(sender_id, 0, packet, 2, 20);

		System.arraycopy(receiver_id, 0, packet, 22, 20);

		packet[42] = command_code;

		System.arraycopy(packet_number, 0, packet, 43, 2);

		System.arraycopy(packets_count, 0, packet, 45, 2);

		System.arraycopy(data_length, 0, packet, 47, 2);

		if (Utils.byteArrayToInt(data_length) > 0) {
			System.arraycopy(data, 0, packet, 49, data.length);
		}

		return packet;
	}

	// builds a request packet for the current command code
	@Override
	public byte[] makePacket(boolean multi_read, int device_interface) {
		// Ids, packet number 0 and count 1 are the same for every request; only the data depends
		// on the command code.
		sender_id = Utils.strToReverseByteArray("12222222222222222222");
		receiver_id = Utils.strToReverseByteArray("01234000000000000000");

		packet_number = Utils.intToByteArray(0);
		packets_count = Utils.intToByteArray(1);

		switch (command_code) {
		case (byte) 0x82:
			data_length = Utils.intToByteArray(2);
			data = Utils.intToByteArray(1);
			break;
		case (byte) 0x84:
			// Data is the word 1, then parameter2 and parameter3, which must be Integer values set
			// beforehand.
			data_length = Utils.intToByteArray(6);
			data = new byte[6];
			System.arraycopy(Utils.intToByteArray(1), 0, data, 0, 2);
			System.arraycopy(Utils.intToByteArray((Integer) parameter2), 0, data, 2, 2);
			System.arraycopy(Utils.intToByteArray((Integer) parameter3), 0, data, 4, 2);
			break;
		case (byte) 0x85:
			// Four bytes per interface follow a four-byte head whose second word stays zero; with
			// device_interface 2 the data is 12 bytes, with pairs at offsets 4 and 8 taken from
			// Integer arrays parameter2 and parameter3.
			data_length = Utils.intToByteArray(4 + 4 * device_interface);
			data = new byte[4 + 4 * device_interface];
			System.arraycopy(Utils.intToByteArray(1), 0, data, 0, 2);
			int p = 4;
			for (int i = 0; i < device_interface; i++) {
				System.arraycopy(Utils.intToByteArray(((Integer[]) parameter2)[i]), 0, data, p, 2);
				p += 2;
				System.arraycopy(Utils.intToByteArray(((Integer[]) parameter3)[i]), 0, data, p, 2);
				p += 2;
			}
			break;
		// Other codes keep whatever data and data length were parsed or set earlier.
		default:
			break;
		}
		byte[] packet = makePacketWithoutCRC();
		crc_16 = Utils.intToByteArray(getCRC16(packet));
		// The CRC goes right after the data, at offset 49 plus the data length.
		System.arraycopy(crc_16, 0, packet, 49 + Utils.byteArrayToInt(data_length), 2);
		return packet;
	}

	@Override
	public int[] getChannelValues() {
		byte[] buffer = getRecievedData(false);
		if (buffer == null) {
			System.out.println("no response");
			return null;
		}

		int[] result = null;

		// Entries are decoded only when the first data byte has its high bit set and there is more
		// than one data byte; bytes 1 and 2 give the entry count.
		if (buffer.length > 2 && (buffer[0] & 0x80) == 0x80 && (Utils.byteArrayToInt(data_length) > 1)) {
			int count = Utils.byteArrayToInt(new byte[] { buffer[1], buffer[2] });
			result = new int[max_channels_count];

			// Entries start at offset 3; with count 2 the loop reads at 3 and 8, then stops
			// because 13 exceeds 10, and the length bound stops a short buffer early.
			int p = 3;

			// each entry: 2 bytes channel number, 1 byte flag, 2 bytes value
			while (p <= count * 5 && p + 4 < buffer.length) {

				int channel_num = Utils.byteArrayToInt(new byte[] { buffer[p], buffer[p + 1] });
				p += 2;
				byte channel_flag = buffer[p];
				p++;
				int channel_value = Utils.byteArrayToInt(new byte[] { buffer[p], buffer[p + 1] });
				// Channels absent from the reply stay 0; a repeated channel number keeps its last
				// value.
				result[channel_num] = channel_value;
				p += 2;

			}
		}

		return result;
	}

	@Override
	public byte[] getSenderID() {
		return sender_id;
	}

	@Override
	public void setSenderID(byte[] sender_id) {
		this.sender_id = sender_id;
	}

	@Override
	public byte[] getReceiverID() {
		return receiver_id;
	}

	@Override
	public void setReceiverID(byte[] receiver_id) {
		this.receiver_id = receiver_id;
	}

	@Override
	public byte getCommand_code() {
		return command_code;
	}

	@Override
	public void setCommand_code(byte command_code) {
		this.command_code = command_code;
	}

	@Override
	public byte[] getData_length() {
		return data_length;
	}

	@Override
	public void setData_length(byte[] data_length) {
		this.data_length = data_length;
	}

	@Override
	public byte[] getData() {
		return data;
	}

	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	private Object parameter1 = null;
	/**
	 * makePacket reads parameter2 and parameter3 as Integer for command 0x84 and as Integer arrays
	 * for 0x85.
	 */
	private Object parameter2 = null;
	private Object parameter3 = null;
	private Object parameter4 = null;

	@Override
	public void setParameter1(Object param) {
		parameter1 = param;
	}

	@Override
	public void setParameter2(Object param) {
		parameter2 = param;
	}

	@Override
	public void setParameter3(Object param) {
		parameter3 = param;
	}

	@Override
	public void setParameter4(Object param) {
		parameter4 = param;
	}

}
