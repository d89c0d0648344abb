/*
 * Implements version 1 of a framed, encrypted binary protocol that the app speaks with a server or
 * a gate over a pair of streams. connect() runs the handshake: it sends the mobile certificate and
 * signature, reads and CRC-checks the peer's certificate, signature and optional RSA-encrypted
 * block, verifies them, and may install an AES session key. Afterwards a caller sets commandCode
 * and parameters, and makePacket() lays out the command's data and hands it to
 * makePacketWithoutCRC(), which adds the inner header, timestamp and CRC, encrypts and frames it.
 * readPacket() reverses those steps into the shared volatile fields, and the get...() parsers then
 * decode the same data array, so each parser must follow a readPacket() that delivered the
 * matching command.
 */
package com.Mivolin.protocols;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelInfo;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.groups.SystemChannel;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.model.data.notifications.NotificationHelper;
import com.Mivolin.network.CRC16;
import com.Mivolin.network.Converter;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.Utils;
import com.Mivolin.network.control.server.HaveNoSystemsException;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.ProtocolVersionException;
import com.Mivolin.network.control.server.tasks.ServerBusyException;
import com.Mivolin.network.exception.InvalidGateIDException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.network.submodel.Time;
import com.Mivolin.permissions.SystemPermission;
import com.Mivolin.permissions.SystemTariff;
import com.Mivolin.permissions.TariffHelper;
import com.Mivolin.security.Security;
import com.Mivolin.utils.AppHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * One instance carries the state of one packet at a time; reset() brings it back to its
 * constructed state so it can be reused. The handshake, read and build methods are synchronized,
 * while the getters, setters and parsers are not.
 */
public class MSGPacket_v1 extends MSGPacket {

	/**
	 * Sent as the second byte of the handshake frame and signed together with the certificate;
	 * connect() overwrites it with the version byte the peer answers with and rejects any value
	 * other than 1.
	 */
	public volatile byte protocolVersion = (byte) 0x01;

	/**
	 * Set by setCommandCode() before makePacket(), or by readPacket() from the first byte of the
	 * decrypted block; it selects the layout in both directions.
	 */
	private volatile byte commandCode = 0x00;
	/**
	 * GATE_SERVICE is the normal state; any other value makes makePacket() ignore commandCode and
	 * send a one-byte payload holding this state.
	 */
	private volatile byte mobileState = 0x00;
	/**
	 * Raw frame last received by connect() or readPacket(); several length errors in readPacket()
	 * set it back to null.
	 */
	private volatile byte[] bytes = null;
	/**
	 * Two CRC bytes of the last packet built by makePacket(); connect() and getCRC16() use local
	 * variables of the same name instead.
	 */
	private volatile byte[] crc_16 = null;
	/**
	 * Command payload shared by the build and parse paths: readPacket() fills it from the
	 * decrypted block, makePacket() builds it from parameters, and connect() briefly holds the
	 * RSA-decrypted handshake block in it.
	 */
	private volatile byte[] data = null; // Parameters and Data

	/**
	 * Must equal data.length whenever it is above zero, because makePacketWithoutCRC() sizes the
	 * buffer from dataLength but copies data.length bytes.
	 */
	private volatile int dataLength = 0;
	/**
	 * Index of this packet and total packet count for multi-packet transfers; both travel as two
	 * bytes, which bounds them by MAX_PACKETS_COUNT.
	 */
	private volatile int packetNumber = 0;
	private volatile int packetsCount = 0;
	/**
	 * Per-command inputs that makePacket() casts to Byte, Integer, Double, byte[] or
	 * ArrayList<Channel>; a value of another type makes the cast throw ClassCastException.
	 */
	private volatile Object[] parameters = null;

	public static final int GATE_STATE_BYTES_COUNT = 1;
	public static final int SERVER_STATE_BYTES_COUNT = 1;

	/**
	 * Length of the gate identifiers that makePacket() copies and the parsers slice out of data.
	 */
	public static final int GATE_UID_BYTES_COUNT = 20;

	/**
	 * Inner header at the start of the decrypted block: command at offset 0, packet number at 1,
	 * packets count at 3, data length at 5, with the payload starting at offset 7.
	 */
	public static final int HEADER_LENGTH = 3+2+2;//1 - command, 2 - packet number, 2 - packets count, 2 - data length
	/**
	 * Outer frame header read first by readPacket(): start byte 0xFD and the two-byte length of
	 * the encrypted block.
	 */
	public static final int PACKET_HEADER_LENGTH = 3;

	/**
	 * 256*256-1 = 65535, the largest value a two-byte packet number or count can carry.
	 */
	public static final int MAX_PACKETS_COUNT = (256*256)-1;

	/**
	 * Gate commands use codes 0x81 to 0x85, while the server commands below use 0x40 to 0x4A;
	 * makePacket() and readPacket() also handle raw codes 75 to 83, which lie inside that server
	 * range.
	 */
	public static final byte GATE_REQUEST_CHANNELS_VALUES = (byte) 0x85;
	public static final byte GATE_SET_SCENARIOS_STATES = (byte) 0x84;
	public static final byte GATE_SET_CHANNELS_VALUES = (byte) 0x83;
	public static final byte GATE_SET_GATE_STATE = (byte) 0x81;
	public static final byte GATE_GET_CHANNELS_VALUES = (byte) 0x82;

    public static final byte MOBILE_SERVICE = (byte) 0x40;
    public static final byte MOBILE_CRL_REQUEST = (byte) 0x41;
    public static final byte MOBILE_CRL_DOWNLOAD = (byte) 0x42;
    public static final byte MOBILE_CERTIFICATION = (byte) 0x44;
    public static final byte MOBILE_IDENTIFICATION = (byte) 0x43;
    public static final byte MOBILE_GET_USER_DATA = (byte) 0x45;
    public static final byte MOBILE_GET_SYSTEMS = (byte) 0x46;
    public static final byte MOBILE_CONFIGURATION_REQUEST = (byte) 0x47;
    public static final byte MOBILE_CONFIGURATION_DOWNLOAD = (byte) 0x48;
    public static final byte MOBILE_TIME_SYNCHRONIZATION = (byte) 0x49;
    public static final byte MOBILE_LOCATION_MESSAGE = (byte) 0x4A;
    /**
     * Doubles as the default mobileState, so a packet whose state equals this value is built from
     * its command instead of as a status reply.
     */
    public static final byte GATE_SERVICE = (byte) 0x80;
	/**
	 * Static, so it is shared by every instance; connect() stores it only after a loopback
	 * handshake with the expected subject, and makePacketWithoutCRC() encrypts with it when no
	 * session key is passed.
	 */
	private static PublicKey serverPublicKey;
	private static final String TAG = "1m_MSGPacket_v1 ";
	/**
	 * Type tags that writeActivationParameterToData() puts before each device property in the
	 * identification packet.
	 */
	private static final int ACTIVATION_MODEL_TYPE = 2;
	private static final int ACTIVATION_MANUFACTURE_TYPE = 1;
	private static final int ACTIVATION_OS_TYPE = 3;

	private static final String TAG_LOG = "MSGPacket_v1 ";

	/**
	 * Starts in the normal state with an empty two-byte CRC buffer; protocolVersion keeps its
	 * initializer value.
	 */
	public MSGPacket_v1()
	{
		super();
		this.mobileState = GATE_SERVICE;
		crc_16 = new byte[2];
	}

	/**
	 * Clears every per-packet field but leaves protocolVersion and the static serverPublicKey, so
	 * the handshake results outlive a reset.
	 */
	@Override
	public void reset() {
		commandCode = 0x00;
		mobileState = GATE_SERVICE;
		bytes = null;
		crc_16 = new byte[2];
		data = null; // Parameters and Data

		dataLength = 0;
		packetNumber = 0;
		packetsCount = 0;
		parameters = null;
	}

	/**
	 * Status bytes that the peer may send in a short three-byte handshake reply in place of its
	 * certificate block.
	 */
	private static final byte MOBILE_STATE_REPEAT_THE_LAST_COMMAND = 0x02;

	private static final byte MOBILE_STATE_CERTIFICATE_ERROR = 0x01;
	private static final byte MOBILE_STATE_SERVER_BUSY = 0x03;
	private static final byte MOBILE_STATE_CONFIGURATION_FAILED = 0x04;
	private static final byte MOBILE_STATE_INCORRECT_PROTOCOL_VERSION = 0x05;

	/**
	 * Returns true after the first attempt whose reply passes the CRC and certificate checks,
	 * false when there is no mobile certificate, the write fails or three attempts end in repeat
	 * requests or CRC errors, and throws on timeouts, bad framing, status replies or identity
	 * mismatches.
	 */
	@Override
	public synchronized boolean connect(InputStream in, OutputStream out, boolean isLoopBackInterface, boolean isWiFiInterface, byte[] gateUID) throws IOException, CertificateException, SignatureException, InvalidKeyException, NoSuchAlgorithmException, InvalidSubjectDNNameException, InvalidGateIDException, ConfigurationFailed, ServerBusyException, ProtocolVersionException {

		App.addLog(TAG_LOG + "connect() start");

		byte[] certificate_bytes = Security.getMobileCertificateBytes(isWiFiInterface);

		// With no stored certificate for this interface there is nothing to send, so the handshake
		// ends before any byte is written.
		if (certificate_bytes == null) {
			App.addLog(TAG_LOG + "connect() certificate_bytes==null, return false");
			return false;
		}

		// The signature covers the protocol version byte followed by the certificate in its stored
		// order, before either is reversed for sending.
		byte[] certificate_bytes_for_verify = new byte[certificate_bytes.length + 1];
		certificate_bytes_for_verify[0] = protocolVersion;

		System.arraycopy(certificate_bytes, 0, certificate_bytes_for_verify, 1, certificate_bytes.length);

		byte[] signature_bytes = DataFacade.security.getSignatureBytes(isWiFiInterface, certificate_bytes_for_verify);

		// Frame layout: 0xFD, version, two-byte certificate length, reversed certificate, two-byte
		// signature length, reversed signature, two-byte CRC; eight bytes besides the two blobs.
		// Example: a 500-byte certificate and a 256-byte signature give 764 bytes with the CRC at
		// offsets 762 and 763.
		byte[] packet = new byte[1 + 7 + certificate_bytes.length + signature_bytes.length];

		// ------------------------------------- Making certificate and signature command ----------------------------------
		packet[0] = (byte) 0xFD;
		packet[1] = protocolVersion;

		int int_for_convert = certificate_bytes.length;

		byte[] int_bytes = Converter.intToByteArray_2(int_for_convert, true);

		System.arraycopy(int_bytes, 0, packet, 2, 2);

		// Reversal happens after signing and after the length was taken, so the peer gets the
		// bytes in reverse order and must reverse them back to check the signature.
		certificate_bytes = Converter.reverseByteArray(certificate_bytes);

		int_for_convert = signature_bytes.length;

		System.arraycopy(certificate_bytes, 0, packet, 4, certificate_bytes.length);

		int_bytes = Converter.intToByteArray_2(int_for_convert, true);

		System.arraycopy(int_bytes, 0, packet, 4 + certificate_bytes.length, 2);

		signature_bytes = Converter.reverseByteArray(signature_bytes);

		System.arraycopy(signature_bytes, 0, packet, 6 + certificate_bytes.length, signature_bytes.length);

		int repeat_count = 0;
		// Only a repeat status or a CRC mismatch in the reply counts an attempt and loops; every
		// other failure leaves by throwing or returning.
		while (repeat_count < 3) {
			// next CRC-16
			CRC16 crc_16 = new CRC16();

			// The CRC covers everything except its own two trailing bytes; it is recomputed on
			// each attempt, though the packet does not change between attempts.
			crc_16.update(packet, 0, packet.length - 2);

			int crc_val = crc_16.getValue();
			byte[] crc_bites = Converter.intToByteArray_2(crc_val, true);

			System.arraycopy(crc_bites, 0, packet, packet.length - 2, 2);

			try {

				out.write(packet);
				out.flush();

			} catch (Exception ex) {
				ex.printStackTrace();
				App.addLog(TAG_LOG+ "connect() out.write or flush Exception = " + ex);
				return false;
			}

			// One 20-second deadline covers waiting for the reply and every read of this attempt.
			long maxWaitingTime = System.currentTimeMillis() + 20000;

			// Polls every 200 ms; an interrupt is only printed, and polling continues until data
			// arrives or the deadline passes.
			while (in.available() == 0 && maxWaitingTime > System.currentTimeMillis()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (in.available() <= 0) {
				App.addLog(TAG_LOG + "connect() There is no answer repeat_count="+repeat_count);
				throw new IOException("There is no answer");
			}

			byte startByte = (byte) in.read();

			// Any first byte other than 0xFD aborts the handshake without a retry.
			if (startByte != (byte) 0xFD) {
				throw new IOException("Start byte error = " + startByte);
			}

			while (in.available()==0 && maxWaitingTime > System.currentTimeMillis()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (in.available()==0) {
				throw new IOException("Header length error");
			}

			// Exactly three bytes after the start byte are read as a status reply: one status byte
			// and two more bytes. This relies on available() reporting the whole reply at once.
			if (in.available()==3) {
				byte errorByte = (byte) in.read();

				App.addLog(TAG_LOG + "connect() error = " + errorByte);

				// A repeat request consumes the two remaining bytes of the short reply and resends
				// the unchanged packet, which counts as one of the three attempts.
				if (errorByte==MOBILE_STATE_REPEAT_THE_LAST_COMMAND) {
					in.read();
					in.read();
					repeat_count++;
					continue;
				} else if (errorByte==MOBILE_STATE_CERTIFICATE_ERROR) {
					throw new CertificateException();
				} else if (errorByte==MOBILE_STATE_SERVER_BUSY) {
					throw new ServerBusyException();
				} else if (errorByte==MOBILE_STATE_CONFIGURATION_FAILED) {
					throw new ConfigurationFailed();
				} else if (errorByte==MOBILE_STATE_INCORRECT_PROTOCOL_VERSION) {
					throw new ProtocolVersionException();
				}
			}

			in.available();

			// The peer's version byte replaces our own, so later handshakes also send what the
			// peer answered with.
			protocolVersion = (byte) in.read();

			String h = Integer.toHexString(protocolVersion & 0xFF);
			if (h.length() < 2) {
				h = "0" + h;
			}

			if (protocolVersion!=1) {
				App.addLog(TAG_LOG + "connect() unsupported protocol version = "+protocolVersion);
				throw new ProtocolVersionException();
			}

			// 2 - RSA part length
			byte[] rsaPartLengthArray = new byte[2];
			// Each field is read until its array is full or the deadline passes; the deadline
			// check after the loop turns a short read into an IOException.
			int data_count = in.read(rsaPartLengthArray);
			while (data_count < rsaPartLengthArray.length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(rsaPartLengthArray, data_count, rsaPartLengthArray.length - data_count);
			}

			String s = "";
			for (byte b : rsaPartLengthArray) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 1");
				throw new IOException("Data error");
			}

			// A zero length means the reply carries no encrypted block, and then no session key is
			// installed further down.
			int rsaPartLength = Converter.byteArrayToInt(rsaPartLengthArray, false);
			byte[] rsaPartArray = new byte[rsaPartLength];

			if (rsaPartLength != 0) {
				data_count = in.read(rsaPartArray);
				while (data_count < rsaPartLength && maxWaitingTime > System.currentTimeMillis()) {
					data_count += in.read(rsaPartArray, data_count, rsaPartLength - data_count);
				}
				s = "";
				for (byte b : rsaPartArray) {
					String h_ = Integer.toHexString(b & 0xFF);

					if (h_.length() < 2) h_ = "0" + h_;
					s += " " + h_;
				}
				if (maxWaitingTime <= System.currentTimeMillis()) {
					App.addLog(TAG_LOG + "connect() Data error 2");
					throw new IOException("Data error");
				}
			}

			byte[] certificate_bytes_length_array = new byte[2];
			data_count = in.read(certificate_bytes_length_array);
			while (data_count < certificate_bytes_length_array.length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(certificate_bytes_length_array, data_count, certificate_bytes_length_array.length - data_count);
			}

			s = "";
			for (byte b : certificate_bytes_length_array) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 3");
				throw new IOException("Data error");
			}

			// Certificate and signature lengths come from the reply itself, so the arrays are
			// sized by the peer's values.
			int certificate_bytes_length = Converter.byteArrayToInt(certificate_bytes_length_array, false);
			byte[] certificate_bytes_2 = new byte[certificate_bytes_length];

			data_count = in.read(certificate_bytes_2);
			while (data_count < certificate_bytes_length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(certificate_bytes_2, data_count, certificate_bytes_length - data_count);
			}

			s = "";
			for (byte b : certificate_bytes_2) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 4");
				throw new IOException("Data error");
			}

			byte[] signature_bytes_length_array = new byte[2];
			data_count = in.read(signature_bytes_length_array);
			while (data_count < signature_bytes_length_array.length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(signature_bytes_length_array, data_count, signature_bytes_length_array.length - data_count);
			}

			s = "";
			for (byte b : signature_bytes_length_array) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 5");
				throw new IOException("Data error");
			}

			int signature_bytes_length = Converter.byteArrayToInt(signature_bytes_length_array, false);
			byte[] signature_bytes_2 = new byte[signature_bytes_length];

			data_count = in.read(signature_bytes_2);
			while (data_count < signature_bytes_length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(signature_bytes_2, data_count, signature_bytes_length - data_count);
			}

			s = "";
			for (byte b : signature_bytes_2) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 6");
				throw new IOException("Data error");
			}

			byte[] crc_bytes = new byte[2];
			data_count = in.read(crc_bytes);
			while (data_count < crc_bytes.length && maxWaitingTime > System.currentTimeMillis()) {
				data_count += in.read(crc_bytes, data_count, crc_bytes.length - data_count);
			}

			s = "";
			for (byte b : crc_bytes) {
				String h_ = Integer.toHexString(b & 0xFF);

				if (h_.length() < 2) h_ = "0" + h_;
				s += " " + h_;
			}

			if (maxWaitingTime <= System.currentTimeMillis()) {
				App.addLog(TAG_LOG + "connect() Data error 7");
				throw new IOException("Data error");
			}

			// The received CRC is compared with one computed over a rebuilt copy of the reply
			// rather than over the stream bytes.
			int received_crc = Converter.byteArrayToInt(crc_bytes, false);

			// start byte, protocol version, three 2-byte lengths and 2-byte CRC
			this.bytes = new byte[rsaPartLength + certificate_bytes_length + signature_bytes_length + 10];

			this.bytes[0] = (byte) 0xFD;

			this.bytes[1] = protocolVersion;

			System.arraycopy(rsaPartLengthArray, 0, this.bytes, 2, rsaPartLengthArray.length);
			System.arraycopy(rsaPartArray, 0, this.bytes, rsaPartLengthArray.length + 2, rsaPartArray.length);
			System.arraycopy(certificate_bytes_length_array, 0, this.bytes, rsaPartLengthArray.length + rsaPartArray.length + 2, certificate_bytes_length_array.length);
			System.arraycopy(certificate_bytes_2, 0, this.bytes, rsaPartLengthArray.length + rsaPartArray.length + certificate_bytes_length_array.length + 2, certificate_bytes_2.length);
			System.arraycopy(signature_bytes_length_array, 0, this.bytes, rsaPartLengthArray.length + rsaPartArray.length + certificate_bytes_length_array.length + certificate_bytes_2.length + 2, signature_bytes_length_array.length);
			System.arraycopy(signature_bytes_2, 0, this.bytes, rsaPartLengthArray.length + rsaPartArray.length + certificate_bytes_length_array.length + certificate_bytes_2.length + signature_bytes_length_array.length + 2, signature_bytes_2.length);

			// Reuses this attempt's CRC object, clearing the value it held for the outgoing
			// packet.
			crc_16.reset();

			crc_16.update(this.bytes, 0, this.bytes.length - 2);

			// On a mismatch the loop resends our own certificate rather than asking for the reply
			// again.
			if (crc_16.getValue() != received_crc) {
				App.addLog(TAG_LOG + "Connection CRC error");
				repeat_count++;
				continue;
			}

			// All three blobs are reversed back to their original order before verification; the
			// result array carries the public key at index 1, the subject name at index 2 and a
			// gate UID at index 3.
			Object[] result = DataFacade.security.verifyCertificateAndSignature(Converter.reverseByteArray(certificate_bytes_2),
					Converter.reverseByteArray(signature_bytes_2), protocolVersion, Converter.reverseByteArray(rsaPartArray));
			// Over loopback the subject name must equal CN=1MServer, and its key becomes the
			// shared serverPublicKey. Otherwise the gate UID is compared only when both the caller
			// and the certificate provide one; if either is null, no identity check is done.
			if (isLoopBackInterface) {
				if (!result[2].equals("CN=1MServer")) {
					throw new InvalidSubjectDNNameException("SubjectDNName=" + result[2]);
				} else {
					serverPublicKey = (PublicKey) result[1];
				}
			} else {
				if (gateUID != null) {
					if (result[3] != null) {

						if (!Arrays.equals(gateUID, (byte[]) result[3])) {
							App.addLog(TAG_LOG +"connect() throw new InvalidGateIDException()");
							throw new InvalidGateIDException();
						}

					}
				}
			}

			if (rsaPartArray.length > 0) {
				try {
					// The block is decrypted with the mobile private key of the same interface
					// that supplied the certificate.
					data = DataFacade.security.asynch_decrypt(Converter.reverseByteArray(rsaPartArray),
							DataFacade.security.getMobilePrivateKey(isWiFiInterface));
				} catch (Exception ex) {
					App.addLog(TAG_LOG + "connect() ex = " + ex);
					throw new IOException(ex);
				}

				byte[] bsiz = new byte[2];
				System.arraycopy(data, 0, bsiz, 0, 2);

				int counter = Converter.byteArrayToInt(bsiz, false);
				// The decrypted block must hold a two-byte key length N, N key bytes and an 8-byte
				// time. Example: N = 16 needs at least 26 bytes, with the time at offset 18.
				if (counter < 0 || data.length < counter + 2 + 8) {
					App.addLog(TAG_LOG + "connect() Data error 8");
					throw new IOException("Data error");
				}
				// ----------------------------------- Making AES Session key ----------------------------------------
				byte[] sessionKeyToUseBytes = new byte[counter];
				System.arraycopy(data, 2, sessionKeyToUseBytes, 0, sessionKeyToUseBytes.length);
				// The key bytes are reversed before use, matching the reversed order used for
				// every other multi-byte blob in this protocol.
				SecretKeySpec sessionKeyToUse = new SecretKeySpec(Converter.reverseByteArray(sessionKeyToUseBytes), 0, sessionKeyToUseBytes.length, "AES");

				// The session key is stored per interface kind, chosen by the loopback flag.
				DataFacade.security.setSessionKey(isLoopBackInterface, sessionKeyToUse);
				// ---------------------------------- Making on Time ---------------------------------------

				byte[] bt = new byte[8];
				// The time field starts right after the key, at offset N + 2.
				System.arraycopy(data, counter + 2, bt, 0, 8);
				long time = Converter.byteArrayToLong(bt, false);
				Date timeDate = new Date();
				timeDate.setTime(time);

				Calendar time_c = Calendar.getInstance();

				time_c.setTime(timeDate);

				time_c.get(Calendar.YEAR);
			}
			App.addLog(TAG_LOG+"connect() result = true");
			return true;
		}
		// Reached only after three attempts ended in a repeat request or a CRC mismatch.
		return false;
	}

	/**
	 * Frame: 0xFD, two-byte length L, L encrypted bytes, then a two-byte CRC over the first 3 + L
	 * bytes. The decrypted block holds the seven-byte header, D data bytes, an 8-byte timestamp
	 * and a two-byte CRC. A bad outer CRC throws RepeatSignal; other failures throw IOException,
	 * but only until the block has passed its own CRC.
	 */
	@Override
	public synchronized void readPacket(InputStream in, SecretKey secretKey) throws IOException, RepeatSignal {
		App.addLog(TAG_LOG + "readPacket()");
        boolean packetRead = false;
        try {
			// At least one byte must already be waiting; the method does not wait for the start of
			// a packet.
			if(in.available()==0) {
				App.addLog(TAG_LOG + "readPacket() 1 in.available() == 0");
				throw new IOException("Header length error");
			}

            byte[] header = new byte[PACKET_HEADER_LENGTH];
            int header_count = in.read(header, 0, PACKET_HEADER_LENGTH);
            // One 30-second deadline, counted from here, covers completing the header and the wait
            // for the encrypted bytes.
            long header_start_time = System.currentTimeMillis();
            while (header_count < PACKET_HEADER_LENGTH) {
                int av = in.available();
                if (av < 0 || System.currentTimeMillis() > header_start_time + 30000 /* 30 sec*/) {
					App.addLog(TAG_LOG + "readPacket() 2 in.available() == 0");
					throw new IOException("Header length error");
				}
                // Reads never ask for more than the field still needs, so bytes of a following
                // packet stay in the stream; while available() is 0 the read asks for 0 bytes and
                // the loop spins until data arrives or the deadline passes.
                int remaining = PACKET_HEADER_LENGTH - header_count;
                if (av > remaining) {
                    av = remaining;
                }
                header_count += in.read(header, header_count, av);
            }

			App.printDebugLogToConsole(TAG, "readPacket() hash = " + this.hashCode() + ", data bytes =" + Converter.bytesToHex(header));

            if (header[0] != (byte) 0xFD) {
                throw new IOException("Start byte error (" + header[0] + ")");
            }

            byte[] bts = new byte[2];
            System.arraycopy(header, 1, bts, 0, 2);

            int datalength = Converter.byteArrayToInt(bts, false);

            if (datalength <= 0) {
                throw new IOException("There is no packet data (length = " + datalength + ")");
            }

            // Example: L = 48 gives a 53-byte frame, with the encrypted bytes at offsets 3 to 50
            // and the CRC at 51 and 52.
            int packet_length = 3 + datalength + 2;

            bytes = new byte[packet_length];

            System.arraycopy(header, 0, bytes, 0, header.length);

            // Waits in 200 ms steps for the encrypted bytes, up to the header deadline.
            while (in.available()==0 && System.currentTimeMillis() <= header_start_time + 30000 /* 30 sec*/) {
                Thread.sleep(200);
            }
            if (in.available()==0) {
				bytes = null;
				App.addLog(TAG_LOG + "readPacket() in.available() == 0");
				throw new IOException("Packet length error");
			}

            byte[] data_c = new byte[datalength];

            int data_count = in.read(data_c, 0, datalength);
            // bytes_count tracks the write position in bytes so the CRC can be read straight after
            // the copied data.
            int bytes_count = header_count + data_count;

            // A new 30-second deadline starts for the encrypted bytes and the CRC that follows
            // them.
            long start_time = System.currentTimeMillis();
            while (data_count < datalength) {
                int av = in.available();
                if (av < 0 || System.currentTimeMillis() > start_time + 30000 /* 30 sec*/) {
                    bytes = null;
                    throw new IOException("Packet length error 1");
                }
                int remaining = datalength - data_count;
                if (av > remaining) {
                    av = remaining;
                }
                data_count += in.read(data_c, data_count, av);
                bytes_count += av;
            }
            while (in.available()==0 && System.currentTimeMillis() <= start_time + 30000 /* 30 sec*/) {
                Thread.sleep(200);
            }
            if(in.available()==0) {
				bytes = null;
				throw new IOException("Packet length error 2");
			}
            System.arraycopy(data_c, 0, bytes, 3, datalength);

            // CRC-16 of the encrypted part follows the data
            int crc_count = bytes_count + in.read(bytes, bytes_count, 2);
            while (crc_count < packet_length) {
                int av = in.available();
                if (av < 0 || System.currentTimeMillis() > start_time + 30000 /* 30 sec*/) {
					bytes = null;
					throw new IOException("Packet length error 3");
				}
                if (av > packet_length - crc_count) {
                    av = packet_length - crc_count;
                }
                crc_count += in.read(bytes, crc_count, av);
            }

            byte[] received_crc_bytes = new byte[2];
            // When the frame is complete, crc_count - 2 equals 3 + L, the CRC offset.
            System.arraycopy(bytes, crc_count - 2, received_crc_bytes, 0, 2);
            int received_crc = Converter.byteArrayToInt(received_crc_bytes, false);

            CRC16 crc16 = new CRC16();
            crc16.update(bytes, 0, crc_count - 2);
            // RepeatSignal is rethrown unchanged by the catch below, so callers can tell a damaged
            // frame apart from other IOExceptions.
            if (crc16.getValue() != received_crc) {
                throw new RepeatSignal();
            }

            byte[] bytes_for_decrypt;

            try {
                // The encrypted bytes were received reversed, so they are put back in order before
                // AES decryption with the given session key.
                bytes_for_decrypt = DataFacade.security.synch_decrypt(Converter.reverseByteArray(data_c),secretKey);
            } catch (Exception e) {
                throw new IOException(e);
            }

            // A null result means the block did not decrypt with this key.
            if (bytes_for_decrypt==null) {
                throw new IOException("Wrong session key");
            }

            // 17 bytes is the smallest valid block: the seven-byte header, no data, the timestamp
            // and the CRC.
            if (bytes_for_decrypt.length<1+2+2+2+8+2) {
                bytes=null;
                throw new IOException("Packet length error 4");
            }

            commandCode = bytes_for_decrypt[0];
            App.addLog(TAG_LOG + "readPacket() commandCode=" + String.format("%02X ", commandCode));

            byte[] packet_number_bytes = new byte[2];
            System.arraycopy(bytes_for_decrypt, 1, packet_number_bytes, 0, 2);
            packetNumber =  Converter.byteArrayToInt(packet_number_bytes, false);

            if (packetNumber < 0) {
                throw new IOException("Wrong Packet number for command = " + commandCode);
            }

            byte[] packets_count_bytes = new byte[2];
            System.arraycopy(bytes_for_decrypt, 3, packets_count_bytes, 0, 2);
            packetsCount = Converter.byteArrayToInt(packets_count_bytes, false);

            if (packetsCount < 1) {
                throw new IOException("Wrong Packets count for command = "+commandCode);
            }

            byte[] data_length_bytes = new byte[2];
            System.arraycopy(bytes_for_decrypt, 5, data_length_bytes, 0, 2);
            dataLength = Converter.byteArrayToInt(data_length_bytes, false);

            if (dataLength < 0) {
                throw new IOException("Wrong Data length for command = "+commandCode);
            }

            // A zero data length leaves data null, which most of the command checks below reject.
            if (dataLength==0) {
                data = null;
            } else {
				// Example: D = 1 needs at least 18 bytes: data at offset 7, timestamp at 8 to 15,
				// CRC at 16 and 17.
				if(bytes_for_decrypt.length<dataLength+7+8+2) {
					bytes=null;
					throw new IOException("Packet length error 5");
				}

				data = new byte[dataLength];
				System.arraycopy(bytes_for_decrypt, 7, data, 0, dataLength);

				App.addLog(TAG_LOG + "readPacket() commandCode=" + String.format("%02X ", commandCode));
			}

			App.printDebugLogToConsole(TAG, "readPacket() dataLength = " + dataLength + ", data = " + Converter.bytesToHex(data));

            byte[] packet_timestamp_bytes = new byte[8];
            // The timestamp sits at offset 7 + D and the inner CRC at 15 + D.
            System.arraycopy(bytes_for_decrypt, dataLength + 7, packet_timestamp_bytes, 0, 8);

            Converter.byteArrayToLong(packet_timestamp_bytes, false);

            byte[] crcBytes = new byte[2];
            System.arraycopy(bytes_for_decrypt, dataLength + 7 + 8, crcBytes, 0, 2);

            int crc = Converter.byteArrayToInt(crcBytes, false);

            crc16.reset();
            // The CRC is computed over all but the block's last two bytes, while the received
            // value is taken from 15 + D, so the two agree only when the block is exactly D + 17
            // bytes long.
            crc16.update(bytes_for_decrypt, 0, bytes_for_decrypt.length - 2);

            int calculatedCRC16 = crc16.getValue();

            if (calculatedCRC16 != crc) {
                throw new IOException("Wrong decrypted packet CRC-16");
            }
            // From here the packet is whole. A command whose data fails the checks below is still
            // handed on: its callers read a short answer (e.g. 0x45 with one byte) as the server's
            // status.
            packetRead = true;

            if (data==null) {
				App.addLog(TAG_LOG + "No data for command = "+commandCode);
			}

            // Per-command checks on the payload; because packetRead is already true, a failure
            // here is only logged and the fields stay filled.
            switch (commandCode) {
                case MOBILE_SERVICE:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    break;
                case MOBILE_CRL_REQUEST:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    if (data.length!=1) {
                        throw new IOException("Data length error = " + data.length + " (" + 1 + ") for command = " + commandCode);
                    }
                    break;
                case MOBILE_CRL_DOWNLOAD:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    break;
                case MOBILE_CERTIFICATION:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    break;
                case MOBILE_IDENTIFICATION:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    // getIdentificationStep() reads the top bit of data[0]: step 0 answers must be
                    // exactly one byte long, step 1 answers at least five.
                    if (getIdentificationStep()==0&&data.length!=1) {
                        throw new IOException("Data length error = "+data.length+" ("+1+") for command = "+commandCode);
                    }
                    if (getIdentificationStep()==1&&data.length<5) {
                        throw new IOException("Data length error = "+data.length+" ("+"<5"+") for command = "+commandCode);
                    }
                    break;
                case MOBILE_GET_USER_DATA:
                    if (data==null) {
                        throw new IOException("Have not any data for command = "+commandCode);
                    }
                    if (data.length<5) {
                        throw new IOException("Data length error = "+data.length+" ("+"<5"+") for command = "+commandCode);
                    }
                    break;
                case MOBILE_GET_SYSTEMS:
                    if (data==null) {
                        throw new IOException("Have not data for command = "+commandCode);
                    }
                    // Accepts one or two bytes as a short status answer, or four or more;
                    // getSystems() turns the two-byte form into HaveNoSystemsException.
                    if ((data.length!=2)&&(data.length!=1)&&(data.length<4)) {
                        throw new IOException("Data length error = "+data.length+" ("+"<4"+") for command = "+commandCode);
                    }
                    break;
                case MOBILE_CONFIGURATION_REQUEST:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    if (data.length != 1) {
                        throw new IOException("Data length error = " + data.length + " (" + 1 + ") for command = " + commandCode);
                    }
                    break;
                case MOBILE_CONFIGURATION_DOWNLOAD:
                    if (data==null) {
                        throw new IOException("No data for command = "+commandCode);
                    }
                    break;
                case MOBILE_TIME_SYNCHRONIZATION:
                    if (data.length < 2) {
                        throw new IOException("Data length error = " + data.length + " (" + "<2" + ") for command = " + commandCode);
                    }

                    break;
                // Codes 75 and 76 (0x4B and 0x4C) need 22 bytes, enough for the status byte,
                // 20-byte gate ID and state byte that getGateStateFromServer() reads.
                case 75:
                    if (data.length < 22) {
                        throw new IOException("Data length error = " + data.length + " (" + "<22" + ") for command = " + commandCode);
                    }
                    break;
                case 76:
                    if (data.length < 22) {
                        throw new IOException("Data length error = " + data.length + " (" + "<22" + ") for command = " + commandCode);
                    }
                    break;
                default:
                    break;
            }
        }
        catch (RepeatSignal e) {
            throw e;
        }
        catch (Exception e) {
            App.addLog(TAG_LOG +"readPacket Exception e = "+e);
            e.printStackTrace();
            if (!packetRead) {
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }



    /**
     * Inner block: command, packet number, packets count, data length, data, 8-byte timestamp,
     * CRC. Example: dataLength = 1 gives 7 + 1 + 8 + 2 = 18 bytes before encryption; if encryption
     * yields E bytes, the frame returned is 3 + E + 2.
     */
    @Override
    protected synchronized byte[] makePacketWithoutCRC(SecretKey secretKey) throws IOException {
        // ------------------ Header -----------------
        // 8 - timestamp, 2 - CRC-16
        int packet_length = HEADER_LENGTH + dataLength + 8 + 2;

        byte[] packet =new byte[packet_length];
        byte[] tab_for_crc16;
        int index = 1;

        packet[0] = commandCode;

        byte[] packet_count_bytes = Converter.intToByteArray_2(packetNumber, true);

        System.arraycopy(packet_count_bytes, 0, packet, index, 2);
        index += 2;

        byte[] packets_count_bytes = Converter.intToByteArray_2(packetsCount, true);

        System.arraycopy(packets_count_bytes, 0, packet, index, 2);
        index += 2;

        byte data_length_bytes[] = Converter.intToByteArray_2(dataLength, true);
        System.arraycopy(data_length_bytes, 0, packet, index, 2);
        index += 2;

        // Copies data.length bytes, so with a positive dataLength the data array must be exactly
        // dataLength bytes long.
        if (dataLength > 0) {
            System.arraycopy(data, 0, packet, index, data.length);
        }

        /******************************** Time set ***************************/
        long timestamp = System.currentTimeMillis();

        byte[] timeBytes = Converter.longToByteArray_8(timestamp, true);

        System.arraycopy(timeBytes, 0, packet, HEADER_LENGTH + dataLength, timeBytes.length);

        // tab_for_crc16 is the same array as packet, and getCRC16() skips its last two bytes,
        // which are still zero here.
        tab_for_crc16 = packet;
        crc_16 = Converter.intToByteArray_2(getCRC16(tab_for_crc16), true);

        System.arraycopy(crc_16, 0, packet, packet.length - 2, 2);

        try {
            // A non-null session key selects symmetric encryption; null falls back to RSA with the
            // key saved by a loopback handshake, so that handshake must have run first.
            if (secretKey!=null) {
                // The encrypted bytes are sent reversed; readPacket() reverses them again before
                // decrypting.
                packet = Converter.reverseByteArray(DataFacade.security.synch_encrypt(packet, secretKey));
            } else {
                packet = Converter.reverseByteArray(DataFacade.security.asynch_encrypt(packet, serverPublicKey));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        // start byte, 2-byte length, encrypted packet, 2-byte CRC-16 filled in by makePacket()
        byte[] result = new byte[3+packet.length+2];

        result[0] = (byte) 0xFD;
        // The length field counts only the encrypted bytes, not the start byte, the length itself
        // or the outer CRC.
        System.arraycopy(Converter.intToByteArray_2(packet.length, true), 0, result, 1, 2);

        System.arraycopy(packet, 0, result, 3, packet.length);

        return result;
    }

    /**
     * Builds data from commandCode and parameters unless mobileState says to send a status reply,
     * then frames the result and writes the outer CRC over the start byte, length and encrypted
     * bytes.
     */
    @Override
    public synchronized byte[] makePacket(SecretKey secretKey) throws IOException {

		App.printDebugLogToConsole(TAG, "makePacket() start commandCode = " + String.format("%02X ", commandCode));

        // Example: a mobileState of 0x02 sends packet 0 of 1 with the single data byte 0x02,
        // whatever the command.
        if (mobileState!=GATE_SERVICE) {
            packetNumber = 0;
            packetsCount = 1;
            dataLength = 1;
            this.data = new byte[dataLength];
            this.data[0] = mobileState;
        } else {
            switch (commandCode) {
                // This case and GATE_GET_CHANNELS_VALUES set a length of 1 without building data,
                // so data must already hold exactly one byte, for example from setData().
                case GATE_SERVICE:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;
                    break;
                case MOBILE_SERVICE:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;

                    this.data = new byte[dataLength];

                    // parameters[0] must be a Byte, since casting an Object to byte unboxes a Byte
                    // only.
                    this.data[0] = (byte) parameters[0];
                    break;
                case MOBILE_CRL_REQUEST:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 0;

                    break;
                case MOBILE_CRL_DOWNLOAD:
                    // Parameters here are an Integer packet number, an Integer packet count and a
                    // Byte, which lets a transfer of several packets be requested piece by piece.
                    packetNumber = (int) parameters[0];
                    packetsCount = (int) parameters[1];
                    dataLength = 1;

                    this.data = new byte[dataLength];
                    this.data[0] = (byte) parameters[2];
                    break;
                case MOBILE_CERTIFICATION:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;

                    this.data = new byte[dataLength];

                    this.data[0] = (byte) parameters[0];
                    break;
                case MOBILE_IDENTIFICATION:
                    packetNumber = 0;
                    packetsCount = 1;
                    // One parameter sends just the step byte. Otherwise the parameters are a step
                    // Byte, a password byte[] of at most 20 bytes, a package name byte[] or null,
                    // and manufacturer, model and OS byte[] values or nulls; a longer password
                    // builds nothing, and data keeps its previous contents.
                    if (parameters.length==1) {
                        dataLength = 1;

                        this.data = new byte[dataLength];

                        this.data[0] = (byte) parameters[0];
                        break;
                    } else {
                        int Count = ((byte[]) parameters[1]).length;
                        if (Count < 21) {
                            byte password_length = (byte)((byte[]) parameters[1]).length;
                            int connectionHelloLength = password_length + 2;
                            // Example: an 8-byte password with no package name and three null
                            // properties gives 10 + 2 + 0 + 12 + 2 = 26 bytes: step, length 8,
                            // password at 2 to 9, two zero bytes, the count 3 at 12 and 13, then
                            // three four-byte entries at 14, 18 and 22.
                            dataLength = connectionHelloLength + 2;

                            int packageNameLength = 0;
                            byte[] packageNameBytes = null;

                            if (parameters[2] != null) {
                                packageNameBytes = (byte[]) parameters[2];
                                packageNameLength = packageNameBytes.length;
                                dataLength += packageNameLength;
                            }

                            int manufactureLength = parameters[3] == null ? 0 : ((byte[]) parameters[3]).length;
                            int modelLength = parameters[4] == null ? 0 : ((byte[]) parameters[4]).length;
                            int osLength = parameters[5] == null ? 0 :((byte[]) parameters[5]).length;

                            dataLength += manufactureLength + modelLength + osLength + 4*3 + 2;

                            this.data = new byte[dataLength];

                            int dataIndex=0;

                            this.data[dataIndex++] = (byte) parameters[0];
                            //------------------------------
                            this.data[dataIndex++] = password_length;

                            System.arraycopy(Converter.reverseByteArray((byte[]) parameters[1]),0,this.data,dataIndex,password_length);
                            //------------------------------

                            if (parameters[2] != null) {
                                dataIndex += password_length;

                                System.arraycopy(Converter.intToByteArray_2(packageNameLength, true), 0, this.data, dataIndex, 2);

                                dataIndex+=2;
                                System.arraycopy(Converter.reverseByteArray(packageNameBytes), 0, this.data, dataIndex, packageNameLength);

                                dataIndex += packageNameLength;
                            } else {
                                // Without a package name its two length bytes are skipped and stay
                                // zero.
                                dataIndex += password_length + 2;
                            }
                            //------------------------------
                            // number of activation parameters
                            byte[] activationParametersCount = Converter.intToByteArray_2(3, true);
                            // The post-increment leaves dataIndex one below the next free offset,
                            // which matches writeActivationParameterToData() adding 1 to every
                            // offset it writes.
                            System.arraycopy(activationParametersCount, 0, this.data, dataIndex++, 2);

                            // The ++ here does not carry over, since the returned index replaces
                            // dataIndex; each return again points one below the next free byte.
                            dataIndex = writeActivationParameterToData(dataIndex++, ACTIVATION_MANUFACTURE_TYPE, (byte[])parameters[3]);
                            dataIndex = writeActivationParameterToData(dataIndex,    ACTIVATION_MODEL_TYPE, (byte[])parameters[4]);
                            dataIndex = writeActivationParameterToData(dataIndex,    ACTIVATION_OS_TYPE, (byte[])parameters[5]);
                        }
                        break;
                    }
                case MOBILE_CONFIGURATION_REQUEST:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 20;

                    this.data = new byte[dataLength];

                    // parameters[0] must hold at least 20 bytes; the reversed copy's first 20
                    // bytes are sent.
                    byte[] gate_zone_id_bytes = Converter.reverseByteArray((byte[])parameters[0]);

                    System.arraycopy(gate_zone_id_bytes, 0, this.data, 0, 20);
                    break;
                case MOBILE_CONFIGURATION_DOWNLOAD:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;

                    this.data = new byte[dataLength];

                    // Only parameters[2] is used, as a Byte; the first two entries may hold
                    // anything.
                    this.data[0] = (byte) parameters[2];
                    break;
                case MOBILE_GET_USER_DATA:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 0;
                    break;
                case MOBILE_GET_SYSTEMS:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 0;
                    break;
                case MOBILE_TIME_SYNCHRONIZATION:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 0;
                    break;
                case MOBILE_LOCATION_MESSAGE:
                    packetNumber = 0;
                    packetsCount = 1;

                    // parameters[0] is the longitude and parameters[1] the latitude, both Doubles,
                    // but the latitude is written first, at offsets 0 to 7.
                    double longitude = (double) parameters[0];
                    double latitude = (double) parameters[1];
                    dataLength = 16;
                    this.data = new byte[dataLength];

                    byte[] latitude_bytes = Converter.doubleToByteArray_8(latitude, true);
                    byte[] longitude_bytes = Converter.doubleToByteArray_8(longitude, true);

                    System.arraycopy(latitude_bytes, 0, this.data, 0, 8);

                    System.arraycopy(longitude_bytes, 0, this.data, 8, 8);
                    break;
                // Parameters are a 20-byte gate ID, an Integer number and an Integer state, giving
                // 20 + 2 + 1 = 23 bytes; dataLength is fixed at 23, so the ID must be exactly 20
                // bytes.
                case 75: {
                    packetNumber = 0;
                    packetsCount = 1;
                    byte[] gate_id_bytes = Converter.reverseByteArray((byte[]) parameters[0]);
                    byte[] number_bytes = Converter.intToByteArray_2((int) parameters[1], true);
                    byte state = ((Integer) parameters[2]).byteValue();
                    this.data = new byte[gate_id_bytes.length + number_bytes.length + 1];
                    System.arraycopy(gate_id_bytes, 0, this.data, 0, gate_id_bytes.length);
                    System.arraycopy(number_bytes, 0, this.data, gate_id_bytes.length, number_bytes.length);
                    this.data[gate_id_bytes.length + 2] = state;
                    dataLength = 23;
                    break;
                }
                case 76:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;
                    this.data = new byte[1];
                    this.data[0] = (byte) parameters[0];
                    break;
                // Layout: 20-byte gate ID, two-byte number, two-byte channel count, then six bytes
                // per channel (two-byte ID, four-byte value). Example: three channels give 24 + 18
                // = 42 bytes, the third at offsets 36 to 41.
                case 77: {
                    packetNumber = 0;
                    packetsCount = 1;
                    byte[] gate_id_bytes = Converter.reverseByteArray((byte[]) parameters[0]);
                    int number = (int) parameters[1];
                    ArrayList<Channel> channels = ((ArrayList<Channel>) parameters[2]);
                    int channelsCount = channels.size();
                    dataLength = 24 + channelsCount * (2 + 4);
                    this.data = new byte[dataLength];
                    System.arraycopy(gate_id_bytes, 0, this.data, 0, 20);
                    System.arraycopy(Converter.intToByteArray_2(number, true), 0, this.data, 20, 2);
                    System.arraycopy(Converter.intToByteArray_2(channelsCount, true), 0, this.data, 22, 2);
                    for (int fi = 0; fi < channelsCount; fi++) {
                        int channelID = channels.get(fi).getID();
                        int channel_state;
                        try {
                            // A Boolean value is sent as 1 or 0; any other value must be an
                            // Integer, or the fallback cast throws.
                            channel_state = ((Boolean) channels.get(fi).getValue()) ? 1 : 0;
                        } catch(ClassCastException e) {
                            channel_state = (Integer) channels.get(fi).getValue();
                        }
                        byte[] channel_ID = Converter.intToByteArray_2(channelID, true);
                        System.arraycopy(channel_ID, 0, this.data, 24 + 6 * fi, 2);
                        System.arraycopy(Converter.intToByteArray_4(channel_state, true), 0, this.data, 24 + 6 * fi + 2, 4);
                    }
                    break;
                }
                case 82:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;
                    this.data = new byte[dataLength];
                    this.data[0] = (byte) parameters[0];
                    break;
                case 83: {
                    packetNumber = 0;
                    packetsCount = 1;
                    // parameters[0] must hold at least 20 bytes; the reversed copy's first 20
                    // bytes are sent.
                    byte[] gate_id_bytes = Converter.reverseByteArray((byte[]) parameters[0]);
                    dataLength = 20;
                    this.data = new byte[dataLength];
                    System.arraycopy(gate_id_bytes, 0, this.data, 0, 20);
                    break;
                }
                // Builds nothing, so the packet carries whatever packetNumber, packetsCount,
                // dataLength and data were set through the setters.
                case GATE_SET_SCENARIOS_STATES:
                    break;
                case GATE_REQUEST_CHANNELS_VALUES:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 0;
                    break;

                case GATE_SET_CHANNELS_VALUES:
                    packetNumber = 0;
                    packetsCount = 1;
                    // Layout: two-byte count, then six bytes per channel. Example: two channels
                    // give 2 + 12 = 14 bytes, the second at offsets 8 to 13.
                    ArrayList<Channel> setChannels = ((ArrayList<Channel>) parameters[0]);
                    int setChannelsCount = setChannels.size();
                    dataLength = 2 + setChannelsCount * (2 + 4);
                    data = new byte[dataLength];

                    int switch_state;

                    System.arraycopy(Converter.intToByteArray_2(setChannelsCount, true), 0, data, 0, 2);
                    for (int fi = 0; fi < setChannelsCount; fi++) {
                        int channelID = setChannels.get(fi).getID();

                        try {
                            switch_state = ((Boolean) setChannels.get(fi).getValue()) ? 1 : 0;
                        } catch(ClassCastException e) {
                            switch_state = (Integer) setChannels.get(fi).getValue();
                        }
                        byte[] channel_ID = Converter.intToByteArray_2(channelID, true);
                        byte[] switch_state_bit = Converter.intToByteArray_4(switch_state, true);
                        System.arraycopy(channel_ID, 0, data, 2 + 6 * fi, 2);
                        System.arraycopy(switch_state_bit, 0, data, 2 + 6 * fi + 2, 4);
                    }
                    break;
                case GATE_SET_GATE_STATE:
                    packetNumber = 0;
                    packetsCount = 1;
                    // An Integer in parameters[0] fills two bytes and a Byte in parameters[1]
                    // fills the third.
                    dataLength = 1+2;
                    data = new byte[dataLength];
                    System.arraycopy(Converter.intToByteArray_2((int) parameters[0], true), 0, data, 0, 2);
                    data[2] = (byte) parameters[1];
                    break;
                case GATE_GET_CHANNELS_VALUES:
                    packetNumber = 0;
                    packetsCount = 1;
                    dataLength = 1;
                    break;
                default:
                    break;
            }
        }
        // The returned frame ends in two zero bytes, which are then replaced by a CRC over
        // everything before them.
        byte[] packet = makePacketWithoutCRC(secretKey);

        crc_16 = Converter.intToByteArray_2(getCRC16(packet), true);
        System.arraycopy(crc_16, 0, packet, packet.length - 2, 2);

        return packet;
    }


    @Override
    public byte getCommandCode() {
		return commandCode;
	}

    @Override
    public void setCommandCode(byte commandCode) {
        this.commandCode = commandCode;
    }

    @Override
    public int getPacketNumber() {
        return packetNumber;
    }

    @Override
    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }

    @Override
    public int getPacketsCount() {
        return packetsCount;
    }

    @Override
    public void setPacketsCount(int packetsCount) {
        this.packetsCount = packetsCount;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public void setParameters(Object... parameters) {
        this.parameters = parameters;
    }

    @Override
    public int getDataLength() {
        return dataLength;
    }

    @Override
    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Skips the buffer's last two bytes, so callers pass a buffer whose CRC slot is at the end.
     */
    @Override
    public int getCRC16(byte[] packet) {

        CRC16 crc_16 = new CRC16();

        crc_16.update(packet, 0, packet.length - 2);

        int crc_val = crc_16.getValue();

        return crc_val;
    }

    @Override
    public void setMobileState(byte mobileState) {
        this.mobileState = mobileState;
    }

    /**
     * These status checks read data[0], so data must hold at least one byte; 0 asks to disconnect
     * and 2 asks to repeat the last packet.
     */
    @Override
    public boolean isNeedDisconnect() {
        return data[0] == 0;
    }

    @Override
    public boolean isNeedRepeatLastPacket() {
        return data[0] == 2;
    }
	@Override
	public byte getServerState() {
		return data[0];
	}
	/**
	 * Returns 3 when no data was received. A local gate's state is read after the status byte and
	 * 20-byte gate ID, at offset 21; otherwise data[0] is used.
	 */
	@Override
	public byte getGateState(boolean isLocalGate) {
		if (data == null) return 3;
		if (isLocalGate) {
			return data[21];
		} else {
			return data[0];
		}
	}
	/**
	 * Only the top bit of data[0] counts. Example: 0x81 masks to 128 and gives step 1, while 0x01
	 * masks to 0 and gives step 0.
	 */
	@Override
	public byte getIdentificationStep() {
		int first_byte = (int) data[0]&0x80;

		if (first_byte == 0) {
			return 0;
		} else if (first_byte == 128) {
			return 1;
		} else {
			return 0;
		}
	}
	/**
	 * Layout: status byte, two-byte certificate length C, C bytes, two-byte signature length S, S
	 * bytes; both blobs are returned reversed. Returns null for a one-byte answer or when a length
	 * runs past the data. Example: C = 500 and S = 256 need at least 761 bytes.
	 */
	@Override
	public Object[] getCertificationData() {
		Object[] result = data.length > 1 ? new Object[2] : null;

		if (data.length > 1) {
			byte[] b = new byte[2];
			System.arraycopy(data, 1, b, 0, 2);

			int certificate_length = Converter.byteArrayToInt(b, false);
			if (certificate_length < 0 || data.length < certificate_length + 3 + 2) {
				return null;
			}

			byte[] certificate_bytes = new byte[certificate_length];
			System.arraycopy(data, 3, certificate_bytes, 0, certificate_length);

			byte[] certificate_bytes_2 = Converter.reverseByteArray(certificate_bytes);
			result[0] = certificate_bytes_2;

			byte[] c = new byte[2];

			System.arraycopy(data, certificate_length + 3, c, 0, 2);

			int signature_length = Converter.byteArrayToInt(c, false);
			if (signature_length < 0 || data.length < certificate_length + 3 + 2 + signature_length) {
				return null;
			}

			byte[] signature_bytes = new byte[signature_length];
			System.arraycopy(data, certificate_length + 3 + 2, signature_bytes, 0, signature_bytes.length);

			byte[] signature_bytes_2 = Converter.reverseByteArray(signature_bytes);
			result[1] = signature_bytes_2;
		}

		return result;
	}
	/**
	 * data[1] is the email length E as a signed byte, so only 0 to 127 pass; the email starts at
	 * 2, the text length byte sits at 2 + E and the text at 3 + E. Both strings are decoded with
	 * the platform's default charset, and a one-byte answer returns null.
	 */
	@Override
	public Object[] getUserData() {

		String[] result = data.length > 1 ? new String[2] : null;

		if (data.length > 1) {
			if (data[1] < 0 || data.length < data[1] + 3) {
				return null;
			}
			byte[] email_bytes = new byte[data[1]];
			System.arraycopy(data, 2, email_bytes, 0, data[1]);
			byte[] email_bytes_2 = Converter.reverseByteArray(email_bytes);
			result[0] = new String(email_bytes_2);

			if (data[data[1] + 2] < 0 || data.length < data[1] + 3 + data[data[1] + 2]) {
				return null;
			}
			byte[] text_bytes = new byte[data[data[1] + 2]];
			System.arraycopy(data, data[1] + 3, text_bytes, 0, text_bytes.length);
			byte[] text_bytes_2 = Converter.reverseByteArray(text_bytes);
			result[1] = new String(text_bytes_2);
		}

		return result;
	}
	/**
	 * A two-byte answer means no systems. Otherwise each 22-byte record, starting at offset 2,
	 * holds a 20-byte gate ID and a two-byte version. Example: 46 bytes give 46 / 22 = 2 records,
	 * at offsets 2 to 23 and 24 to 45.
	 */
	@Override
	public SystemChannel[] getSystems() {
		if(data.length==2) {
			throw new HaveNoSystemsException();
		}

		SystemChannel systemChannel;
		byte[] gate_zone_id_bites;
		byte[] systemVersionBites;

		SystemChannel[] systems = new SystemChannel[data.length / 22];

		for (int i = 0; i < systems.length; i++) {
			gate_zone_id_bites = new byte[20];
			systemVersionBites = new byte[2];
			System.arraycopy(data, i*22+2, gate_zone_id_bites, 0, 20);
			System.arraycopy(data, i*22+20+2, systemVersionBites, 0, 2);
			systemChannel = new SystemChannel();
			systemChannel.setGateID(Converter.reverseByteArray(gate_zone_id_bites));
			systemChannel.setSystemVersion(Converter.byteArrayToInt(systemVersionBites, false));
			systems[i] = systemChannel;
		}

		return systems;
	}
	/**
	 * The count sits at offset 23 and seven-byte records follow from 25: two-byte ID, state byte,
	 * four-byte value. The loop stops at the count or at the first record that would not fit; for
	 * example, two records need 39 bytes.
	 */
	@Override
	public HashMap<Integer, ChannelInfo> getChannelValues() {
		HashMap<Integer, ChannelInfo> result = new HashMap<>();
		byte[] channel_id_bytes = new byte[2];
		byte[] valueBytes = new byte[4];
		byte[] c = new byte[2];
		System.arraycopy(data, 23, c, 0, 2);
		int example_count = Converter.byteArrayToInt(c, true);

		for (int i = 0; i < example_count && i * 7 + 25 + 7 <= data.length; i++) {
			System.arraycopy(data, i * 7 + 25, channel_id_bytes, 0, 2);
			final int channelID = Converter.byteArrayToInt(channel_id_bytes, false);
			boolean isEnabled = ChannelsHelper.isChannelEnable(data[25 + i * 7 + 2]);
			System.arraycopy(data, 25 + i * 7 + 3, valueBytes, 0, 4);
			int value = Converter.byteArrayToInt(valueBytes, true);
			result.put(channelID, new ChannelInfo(value, isEnabled));
		}
		return result;
	}
	/**
	 * The count sits at offset 22 and eight-byte records follow from 24: two-byte ID, state byte,
	 * four-byte value, permission byte. Nothing checks the bounds in advance, so the catch ends
	 * parsing and returns the channels read so far.
	 */
	@Override
	public HashMap<Integer, ChannelInfo> getChannelValuesWithPermissions() {
		HashMap<Integer, ChannelInfo> result = new HashMap<>();
		byte[] channel_id_bytes = new byte[2];
		byte[] valueBytes = new byte[4];
		byte[] c = new byte[2];
		try {
			System.arraycopy(data, 22, c, 0, 2);
			int count = Converter.byteArrayToInt(c, true);

			for (int i = 0; i < count; i++) {
				System.arraycopy(data, (i * 8) + 24, channel_id_bytes, 0, 2);

				int channelID = Converter.byteArrayToInt(channel_id_bytes, false);
				boolean isEnabled = ChannelsHelper.isChannelEnable(data[(i * 8) + 24 + 2]);
				System.arraycopy(data, (i * 8) + 24 + 3, valueBytes, 0, 4);
				int value = Converter.byteArrayToInt(valueBytes, true);
				byte permission = data[(i * 8) + 24 + 7];

				result.put(channelID, new ChannelInfo(value, isEnabled, permission));
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.addLog(TAG_LOG + "getChannelValuesWithPermissions() Exception = "+e);
		}
		return result;
	}
	/**
	 * The count sits at offset 1 and seven-byte records follow from 3: two-byte ID, state byte,
	 * four-byte value. Answers under six bytes give an empty map, and records that would not fit
	 * are skipped.
	 */
	@Override
	public HashMap<Integer, ChannelInfo> getChannelValuesFromGate() {
		HashMap<Integer, ChannelInfo> result = new HashMap<>();
		if(data.length<6) {
			return result;
		}
		byte[] channel_id_bytes = new byte[2];
		byte[] valueBytes = new byte[4];
		System.arraycopy(data, 3, valueBytes, 0, 4);
		byte[] c = new byte[2];
		System.arraycopy(data, 1, c, 0, 2);
		int chCount = Converter.byteArrayToInt(c, true);

		App.printDebugLogToConsole(TAG, "getChannelValuesFromGate() chCount = " + chCount);

		for (int i = 0; i < chCount && i * 7 + 10 <= data.length; i++) {
			System.arraycopy(data, i * 7 + 3, channel_id_bytes, 0, 2);
			System.arraycopy(data, i * 7 + 6, valueBytes, 0, 4);
			final int channelID = Converter.byteArrayToInt(channel_id_bytes, false);
			byte channel_state = data[i * 7 + 5];
			boolean isEnabled = ChannelsHelper.isChannelEnable(channel_state);
			int value = Converter.byteArrayToInt(valueBytes, true);
			result.put(channelID, new ChannelInfo(value, isEnabled));
			App.printDebugLogToConsole(TAG, "getChannelValuesFromGate() num = " + channelID + " value = " + Converter.byteArrayToInt(valueBytes, true) + " isEnable = " + isEnabled + " channel_state = " + channel_state);
		}

		return result;
	}
	/**
	 * data[1] is the record count as a signed byte; 32-byte records follow from offset 2: 20-byte
	 * gate ID, 8-byte time, two-byte time-zone offset and two-byte DST offset. Each two-byte field
	 * is reversed, then split into whole hours and quarter hours. Example: two records need 66
	 * bytes.
	 */
	@Override
	public List<Time> getTime() {
		List<Time> result = new ArrayList<>();
		byte[] gate_zone_id_bites;
		byte[] payloadBytes;
		byte timezoneOffsetHoursByte, timezoneOffsetQuarterHoursByte, DSTOffsetHoursByte, DSTOffsetQuarterHoursByte;
		long time;

		int count = data[1];

		if (data.length > 1) {
			for (int i = 0; i < count && 2 + 32 * (i + 1) <= data.length; i++) {
				gate_zone_id_bites = new byte[20];

				System.arraycopy(data, 2 + 32 * i, gate_zone_id_bites, 0, gate_zone_id_bites.length);
				gate_zone_id_bites = Converter.reverseByteArray(gate_zone_id_bites);

				payloadBytes = new byte[8];

				System.arraycopy(data, 2 + 20 + 32 * i, payloadBytes, 0, 8);
				payloadBytes = Converter.reverseByteArray(payloadBytes);
				time = Utils.byteArrayToLong(payloadBytes);

				payloadBytes = new byte[2];

				System.arraycopy(data, 2 + 20 + 8 + 32 * i, payloadBytes, 0, 2);
				payloadBytes = Converter.reverseByteArray(payloadBytes);
				timezoneOffsetHoursByte = payloadBytes[0];
				timezoneOffsetQuarterHoursByte = payloadBytes[1];

				payloadBytes = new byte[2];

				System.arraycopy(data, 2 + 20 + 8 + 2 + 32 * i, payloadBytes, 0, 2);
				payloadBytes = Converter.reverseByteArray(payloadBytes);
				DSTOffsetHoursByte = payloadBytes[0];
				DSTOffsetQuarterHoursByte = payloadBytes[1];

				result.add(new Time(gate_zone_id_bites, time,
						timezoneOffsetHoursByte, DSTOffsetHoursByte, timezoneOffsetQuarterHoursByte, DSTOffsetQuarterHoursByte));
			}
		}
		return result;
	}
	/**
	 * Layout: server state at 0, 20-byte gate ID at 1 to 20, gate state at 21. readPacket()
	 * enforces 22 bytes for codes 75 and 76, which this layout needs.
	 */
	@Override
	public Object[] getGateStateFromServer() {
		Object[] result = data.length > 2 ? new Object[3] : null;

		if (data.length > 2) {
			Byte serverState = data[0];
			Byte gateState = data[21];

			byte[] b = new byte[20];
			System.arraycopy(data, 1, b, 0, 20);
			result[0] = serverState;
			result[1] = gateState;
			result[2] = b;
		}

		return result;
	}
	/**
	 * Layout: byte at 0, 20-byte gate ID, state byte at 21, count at 22, then seven-byte records
	 * from 24, each returned as an int[] of ID, state and value. Example: two records in 38 bytes
	 * give a result array of 5, records at indexes 3 and 4.
	 */
	@Override
	public Object[] getResponseFromChannelChanged() {

		Object[] result = new Object[3 + (data.length - 24) / 7];
		Byte number;
		Byte some_state;
		int[] state;
		byte[] b;
		byte[] c;
		int num_count;

		number = data[0];
		b = new byte[20];
		System.arraycopy(data, 1, b, 0, 20);
		some_state = data[21];
		result[0] = number;
		result[1] = b;
		result[2] = some_state;
		c = new byte[2];
		System.arraycopy(data, 22, c, 0, 2);
		num_count = Converter.byteArrayToInt(c, false);

		for (int i = 0; i < num_count && 24 + (i * 7) + 7 <= data.length; i++) {
			state = new int[3];
			c = new byte[2];
			System.arraycopy(data, 24 + (i * 7), c, 0, 2);
			state[0] = Converter.byteArrayToInt(c, false);
			state[1] = data[24 + (i * 7) + 2];
			c = new byte[4];
			System.arraycopy(data, 24 + (i * 7) + 3, c, 0, 4);
			state[2] = Converter.byteArrayToInt(c, true);
			result[i + 3] = state;
		}

		return result;
	}
	/**
	 * Layout: state byte at 0, count at 1, then seven-byte records from 3, stored from index 1 of
	 * the result. Example: one record in 10 bytes gives an array of 2.
	 */
	@Override
	public Object[] getResponseFromChannelChangedByGate() {
		Object[] result = new Object[1 + (data.length - 3) / 7];

		int num_count;

		byte some_state;
		int[] state;
		byte[] c;
		some_state = data[0];
		result[0] = some_state;
		c = new byte[2];
		System.arraycopy(data, 1, c, 0, 2);
		num_count = Converter.byteArrayToInt(c, false);

		for (int i = 0; i < num_count && (i * 7) + 10 <= data.length; i++) {
			state = new int[3];
			c = new byte[2];
			System.arraycopy(data, (i * 7) + 3, c, 0, 2);
			state[0] = Converter.byteArrayToInt(c, false);
			state[1] = data[(i * 7) + 5];
			c = new byte[4];
			System.arraycopy(data, (i * 7) + 6, c, 0, 4);
			state[2] = Converter.byteArrayToInt(c, true);
			result[i + 1] = state;
		}

		return result;
	}
	@Override
	public Object[] getChannelsStateFromGateByServer() {

		return new Object[]{};
	}
	/**
	 * Only a three-byte answer carries a timeout, in bytes 1 and 2 after the status byte; any
	 * other length returns -1.
	 */
	@Override
	public long getDisconnectTimeout() {
		if (data.length != 3) {
			return -1;
		}
		byte[] timeoutBytes = new byte[2];
		System.arraycopy(data, 1, timeoutBytes, 0, 2);
		return Converter.byteArrayToInt(timeoutBytes, false);
	}

	/**
	 * Writes a two-byte type, a two-byte length and the reversed value, each at one past the given
	 * index, and returns the index advanced by 4 plus the value length. A null value becomes an
	 * empty entry of length 0.
	 */
	private int writeActivationParameterToData(int dataIndex, int type, byte[] value) {
		if (value == null) {
			value = new byte[0];
		}
		System.arraycopy(Converter.intToByteArray_2(type, true), 0, this.data, 1+dataIndex, 2);
		dataIndex+=2;
		System.arraycopy(Converter.intToByteArray_2(value.length, true), 0, this.data, 1+dataIndex, 2);
		dataIndex+=2;
		System.arraycopy(Converter.reverseByteArray(value),0, this.data, 1+dataIndex, value.length);
		dataIndex+=value.length;
		return dataIndex;
	}

	/**
	 * Layout after the status byte at 0: 20-byte gate ID, 8-byte version at 21, two-byte name
	 * length at 29, UTF-8 name, two-byte tariff length, UTF-8 JSON. Example: a 5-byte name puts
	 * the tariff length at 36 and the JSON at 38. An empty name becomes "undefined", and a zero
	 * tariff length or any parse error returns null.
	 */
	@Override
	public SystemTariff getSystemTariff() {
		try {
			if (data.length < 2) return null;
			int index = 1;
			try {
				//gate_id_bytes
				byte[] gate_id_bytes = new byte[20];
				System.arraycopy(data, index, gate_id_bytes, 0, 20);
				byte[] gateId = Converter.reverseByteArray(gate_id_bytes);
				index += 20;
				//------------
				byte[] tariff_version_bytes = new byte[8];
				System.arraycopy(data, index, tariff_version_bytes, 0, 8);
				long tariffVersion = Converter.byteArrayToLong(tariff_version_bytes, false);
				index += 8;
				//------------
				byte[] tariff_name_length_bytes = new byte[2];
				System.arraycopy(data, index, tariff_name_length_bytes, 0, 2);
				int tariff_name_length = Converter.byteArrayToInt(tariff_name_length_bytes, false);
				index += 2;
				//------------
				String tariff_name = "undefined";
				if (tariff_name_length > 0) {
					byte[] tariff_name_bytes = new byte[tariff_name_length];
					System.arraycopy(data, index, tariff_name_bytes, 0, tariff_name_length);
					index += tariff_name_length;
					tariff_name = new String(Converter.reverseByteArray(tariff_name_bytes), "UTF-8");
				}
				//------------
				byte[] tariff_length_bytes = new byte[2];
				System.arraycopy(data, index, tariff_length_bytes, 0, 2);
				int tariff_length = Converter.byteArrayToInt(tariff_length_bytes, false);
				index += 2;
				//------------
				if (tariff_length == 0) return null;

				byte[] tariff_bytes = new byte[tariff_length];
				System.arraycopy(data, index, tariff_bytes, 0, tariff_length);
				String tariff_data = new String(Converter.reverseByteArray(tariff_bytes), "UTF-8");
				//------------
				Set<SystemPermission> permissions = TariffHelper.getPermissionsByJson(new JSONObject(tariff_data));
				return new SystemTariff(gateId, tariff_name, tariffVersion, permissions);

			} catch (Exception e) {
				e.printStackTrace();
				App.addLog(TAG_LOG + "getSystemTariff() Exception = " + e);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.addLog(TAG_LOG + "getSystemTariff() Exception = " + e);
			return null;
		}
	}

	/**
	 * A two-byte count at offset 0 starts the list. Each entry has an 8-byte time and a two-byte
	 * type; service and update types add a length-prefixed UTF-8 text, and system types add a
	 * two-byte code and a 20-byte UID. A parse error stops the loop and returns what was read so
	 * far.
	 */
	@Override
	public Set<ImNotification> getNotifications() {
		Set<ImNotification> result = new HashSet<>();
		try {
			int index = 0;

			byte[] notification_count_bytes = new byte[2];
			System.arraycopy(data, index, notification_count_bytes, 0, 2);
			int notification_count = Converter.byteArrayToInt(notification_count_bytes, false);
			index += 2;

			for (int i = 0; i < notification_count; i++) {

				byte[] time_bytes = new byte[8];
				System.arraycopy(data, index, time_bytes, 0, 8);
				long time = Converter.byteArrayToLong(time_bytes, false);
				index += 8;

				byte[] type_bytes = new byte[2];
				System.arraycopy(data, index, type_bytes, 0, 2);
				int type = Converter.byteArrayToInt(type_bytes, false);
				index += 2;

				String text = "";
				byte[] uid_bytes = new byte[20];
				String systemName = "";

				if(NotificationHelper.isServiceNotification(type) || NotificationHelper.isNeedUpdateAppNotification(type)){
					byte[] text_length_bytes = new byte[2];
					System.arraycopy(data, index, text_length_bytes, 0, 2);
					int text_length = Converter.byteArrayToInt(text_length_bytes, false);
					index += 2;

					byte[] text_bytes = new byte[text_length];
					System.arraycopy(data, index, text_bytes, 0, text_length);
					text = new String(Converter.reverseByteArray(text_bytes), "UTF-8");
					index += text_length;

					// An update notice with empty text looks up the store version; if that is
					// empty too, a generic message is used, otherwise the version is appended to
					// the standard prefix.
					if (NotificationHelper.isNeedUpdateAppNotification(type)) {
						if (text.equals("")) {
							text = AppHelper.getAppVersionFromMarket();
						}
						if (text.equals("")) {
							text = App.getContext().getResources().getString(R.string.needUpdateToCurVersionAtMarketNotificationText);
						} else {
							text = App.getContext().getResources().getString(R.string.needUpdateNotificationText) + " " + text;
						}
					}
					systemName = App.getContext().getResources().getString(R.string.notif_SystemNameForServiceNotification);
				}

				int codeType = -1;

				if(NotificationHelper.isSystemNotification(type)){
					byte[] code_type_bytes = new byte[2];
					System.arraycopy(data, index, code_type_bytes, 0, 2);
					codeType = Converter.byteArrayToInt(code_type_bytes, false);
					index += 2;

					System.arraycopy(data, index, uid_bytes, 0, 20);
					uid_bytes = Converter.reverseByteArray(uid_bytes);
					index += 20;

					text = NotificationHelper.getNotificationText(uid_bytes, codeType);
					systemName = ConfigHelper.getSystemNameByGateUID(uid_bytes);
				}

				// The second time passed on is the device clock when the entry is parsed.
				long serverTimeMS = System.currentTimeMillis();
				result.add(new ImNotification(time, serverTimeMS, type, codeType, text, uid_bytes, systemName));
			}
		} catch (Exception e) {
			e.printStackTrace();
			App.addLog(TAG_LOG + "getNotifications() Exception = " + e);
		}
		return result;
	}

	/**
	 * Lets callers of the base type split a transfer into no more than 65535 packets.
	 */
	@Override
	public int getMaxPacketsCount() {
		return MAX_PACKETS_COUNT;
	}


}
