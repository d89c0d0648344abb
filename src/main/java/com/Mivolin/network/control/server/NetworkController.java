/*
 * Keeps one encrypted TCP session with a remote server and carries queued requests, replies and
 * server-initiated commands over it from a background daemon thread. Callers get the shared
 * controller through getInstance, give it a configuration and call start(), which launches
 * ServerConnectionThread. That thread connects through connectToServer, then polls the socket
 * about every 60 ms. Incoming packets pass through handleServerData to either handleServerAnswer
 * (replies to the current queued task) or handleServerCommand (codes 64, 76, 82). Outgoing data is
 * written in this order: pending command replies first, then the head of tasksForServer. Nearly
 * all state is static, so it is shared by every instance, the connection thread, short-lived
 * daemon threads and callers; stop() or innerStop() ends the loop, and disconnectFromServer closes
 * the socket on its own thread.
 */
package com.Mivolin.network.control.server;

import android.content.Context;

import com.Mivolin.App;
import com.Mivolin.DataFacade;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ChannelsHelper;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.model.data.notifications.ImNotification;
import com.Mivolin.network.ConnectionInformator;
import com.Mivolin.network.RepeatSignal;
import com.Mivolin.network.control.NetState;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.online.tasks.ConnectToGateByServerTask;
import com.Mivolin.network.control.online.tasks.GetChannelsFromServer;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.NetworkTask;
import com.Mivolin.network.control.server.tasks.ProtocolVersionException;
import com.Mivolin.network.control.server.tasks.ServerBusyException;
import com.Mivolin.network.exception.InvalidGateIDException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.protocols.MSGPacket;
import com.Mivolin.protocols.MSGPacket_v1;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.utils.OsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

/**
 * Every field that describes the connection is static, so a new instance made by getInstance after
 * a stop inherits the socket, queues and flags left by the previous one. Only secretKey and
 * serverDisconnectTimeoutFromServer belong to a single instance.
 */
public class NetworkController
{
	/**
	 * Pause in connectToServer after a failed handshake, before the failure path retries.
	 */
	public static final long SERVER_RECONNECT_TIMEOUT = 15000;
	/**
	 * When a task is sent its time marker becomes now + 10,000 ms; if no answer is ready by then,
	 * the loop drops the head of the queue.
	 */
	public static final long SERVER_TASK_EXECUTE_TIMEOUT = 10000;
	private static final String TAG  ="1m_NetworkController" ;
	private static final String TAG_LOG  ="NetworkController " ;
	private static NetworkController controller;
	private static boolean isConnectionThreadWorking = false ;
	/**
	 * 65,535 × 1000 = 65,535,000 ms, about 18.2 hours, which still fits in int arithmetic. Past
	 * this connection age, with no response awaited, the loop disconnects on purpose.
	 */
	private final long SERVER_CONNECTION_TIMEOUT = 65535 * 1000;
	/**
	 * If no incoming byte arrives for 120 s while connected, the loop treats the link as lost and
	 * calls unpremeditatedDisconnect.
	 */
	private final long SERVER_COMMAND_TIMEOUT = 120 * 1000;
	/**
	 * Default wait after an unpremeditated disconnect before reconnecting. A value sent by the
	 * server in seconds replaces it, for example 30 becomes 30,000 ms.
	 */
	private final long SERVER_DISCONNECT_TIMEOUT = 1000;
	/**
	 * The loop writes nothing until the line has been quiet this long after the last received
	 * data, so replies do not interleave with a packet still arriving.
	 */
	private final long SERVER_NEXT_PACKET_TIMEOUT = 50;
	/**
	 * Base sleep of the connection loop. getAvailableServerDataLength polls at five times this
	 * value, 50 ms.
	 */
	private final long THREAD_SLEEP_TIMEOUT  = 10;
	/**
	 * After a RepeatSignal, repeatTime is set to now, and no new task or follow-up packet is sent
	 * until 30 s have passed.
	 */
	private final long SERVER_REPEAT_SIGNAL_TIMEOUT = 30000;
	/**
	 * Delay added to the current time when a deferred disconnect is armed.
	 */
	private final long SERVER_DEFFERED_DISCONNECT_TIMEOUT = 5000;
	/**
	 * Interval at which startInternetChecking re-tests for an allowed internet connection.
	 */
	private final long INTERNET_CHECKING_THREAD_TIMEOUT = 20 * 1000;

	public static final long SERVER_INTERNET_ABSENT_RECONNECT_TIMEOUT = 15000;
	/**
	 * connectToServer does nothing if the last attempt ended less than 2 s ago.
	 */
	private final long RECONNECT_TO_SERVER_MIN_TIMEOUT  = 2000 ;
	/**
	 * Counts CertificateException hits in the connection loop. A non-zero value holds back the
	 * outer-disconnect path and makes the thread call tryCertTask when it ends. The constructor
	 * and the channels command reset it.
	 */
	private static byte certificateExceptionsCount;

	public static final int server_port =7778;
	private static boolean isServerConnection ;
	private static DataFacade dataFacade;
	private static boolean isServerConnectionActive;
	/**
	 * Incremented once for each reconnect attempt made by the loop, and reset when a connection
	 * thread starts.
	 */
	private static long attemptConnectToServer;
	/**
	 * Root mode of the live connection. start() restarts the thread when it differs from root.
	 */
	private static boolean currConnectionRoot;
	private static boolean root;
	private static Socket           serverSocket;
	private static InputStream      serverIS;
	private static OutputStream     serverOS;
	private static Thread inetCheckingThread;
	private static boolean isInternetCheckingThreadActive;
	/**
	 * isNeedDefferedDisconnect and defferedDisconnectTime work as a pair. start() disarms them by
	 * setting the deadline to Long.MAX_VALUE, so the comparison `now > defferedDisconnectTime`
	 * cannot fire until defferedDisconnect sets a real deadline.
	 */
	private static boolean isNeedDefferedDisconnect ;
	private static long defferedDisconnectTime ;
	private static Configuration configuration;
	private static Context context;
	/**
	 * Set after the server certificate fails its subject-name check. Each constructor call
	 * replaces it with a fresh false value, so it only blocks getInstance calls that reuse the
	 * existing controller.
	 */
	private static AtomicBoolean invalidSubjectDNName;
	/**
	 * Task whose packet was last written from the head of tasksForServer. While it is non-null the
	 * loop sends no other task, and each timeout, RepeatSignal or removal path resets it to null.
	 */
	private static NetworkTask currentTaskForServer;
	private static long startConnectionTime;
	/**
	 * Updated whenever bytes are available. The 120 s command timeout and the 50 ms quiet gap are
	 * measured from it.
	 */
	private static long lastServerDataTime;
	/**
	 * Outgoing request queue. Index 0 is the next or current task. The loop itself removes it only
	 * on timeout; other paths remove tasks through tryRemoveTask or
	 * removeTasksFromQueueByCommandCode. Several paths replace the whole list, which discards
	 * pending tasks.
	 */
	private static CopyOnWriteArrayList<NetworkTask> tasksForServer;
	/**
	 * True while a sent task still expects an answer. Any incoming answer clears it, and the loop
	 * sends nothing new while it is set.
	 */
	private static boolean waitingResponse;
	private static CopyOnWriteArrayList<NetworkTask>  tasks;
	/**
	 * Time of the last RepeatSignal, or 0 when none is pending. Sends are gated on now >
	 * repeatTime + 30 s.
	 */
	private static long repeatTime;
	private static boolean isWorking;
	private static ServerConnectionThread serverConnectionThread;
	private static boolean failed;
	/**
	 * Set by unpremeditatedDisconnect. The loop reconnects only after this time plus the
	 * disconnect timeout.
	 */
	private static long unpremeditatedDisconnectTime;
	/**
	 * When set, the loop disconnects as soon as no task is current, no response is awaited and no
	 * certificate error was seen.
	 */
	private static boolean isOuterDisconnectCommand;
	/**
	 * Stays true after a lost connection until a reconnect succeeds. While it is true and the user
	 * asked for a server connection, each reconnect attempt asks dataFacade to connect to the gate
	 * again.
	 */
	private static boolean wasUnpremeditatedDisconnect ;
	/**
	 * While true, an expired deferred-disconnect deadline is ignored, and a successful connection
	 * or incoming data refreshes the connected notification.
	 */
	private static boolean isUserSetServerConnection;

	/**
	 * Replies owed to server-initiated commands. The loop writes index 0 before any queued task,
	 * one per iteration.
	 */
	private static ArrayList<AnswerForServerCommand> answersForServerCommand = new ArrayList<AnswerForServerCommand>();
	private static Object[] answerForServerCommand;
	private static byte answerForServerCommandCode;
	/**
	 * Text shown by the failure notification in disconnectFromServer and by the other failure
	 * paths that set it.
	 */
	private static String userMessage;
	/**
	 * Re-entry guard for connectToServer, released on every exit path that was seen to set it.
	 */
	private static boolean isConnectingToServerRunning = false;
	/**
	 * stop() sets this flag. start() clears it before stopping an old thread and returns early if
	 * it became true while waiting.
	 */
	private static boolean wasOuterStop = false;
	/**
	 * Start of the 2 s window during which connectToServer refuses to start another attempt.
	 */
	private static long lastServerEndConnectionTime = 0;

	/**
	 * Installed as the session key right after a task with command code 67 has been written.
	 */
	private SecretKey secretKey = null;


	// Значения gateState для подключения по серверу методом ConnectToGateByServer()

	// default
	public static final int GATE_STATE_DEFAULT = 0x01;

	// Режим "Управление"
	public static final int GATE_STATE_CONTROL = 0x02;

	// Режим "Сканирование"
	public static final int GATE_STATE_SCAN = 0x03;

	/**
	 * Disconnect timeout in seconds taken from a server service command. The value -1 means use
	 * SERVER_DISCONNECT_TIMEOUT; the loop resets it to -1 once it starts reconnecting.
	 */
	private long serverDisconnectTimeoutFromServer = -1;

	public static boolean isUserSetServerConnection()
	{
		return isUserSetServerConnection;
	}

	public static void setIsUserSetServerConnection(boolean isUserSetServerConnection)
	{
		NetworkController.isUserSetServerConnection = isUserSetServerConnection;
	}

	public void setIsOuterDisconnectCommand(boolean isOuterDisconnectCommand)
	{
		App.addLog(TAG_LOG+"setIsOuterDisconnectCommand() = " + isOuterDisconnectCommand );
		NetworkController.isOuterDisconnectCommand = isOuterDisconnectCommand;
	}

	public void setRoot(boolean root)
	{
		this.root = root;
	}


	/**
	 * Handles a lost or server-ended link. It empties the task queue, marks the connection down,
	 * reports the disconnect for the configured system, stamps the time the loop waits from before
	 * reconnecting, then hands socket teardown to disconnectFromServer without a user
	 * notification.
	 */
	private void unpremeditatedDisconnect()
	{
		App.addLog(TAG_LOG+"unpremeditatedDisconnect()");

		isOuterDisconnectCommand = false;
		wasUnpremeditatedDisconnect = true;
		tasksForServer =null;
		tasksForServer  = new CopyOnWriteArrayList<NetworkTask>();
		isServerConnection = false;
		if(configuration!=null)
			dataFacade.onSystemDisconnectedFromServer(configuration.getSystem().getName());
		try
		{
			// The system is marked disconnected only when the server was its sole link; a direct
			// gate connection keeps it connected. A missing configuration surfaces as the caught
			// NullPointerException.
			if(App.isConnectedToSystemByServer()&&!App.isConnectedToSystemByGate())
				App.setSystemConnectionState(configuration.getSystem().getName(),false);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		// Example: with the default 1000 ms timeout, a disconnect at 50,000 lets the loop
		// reconnect once now passes 51,000.
		unpremeditatedDisconnectTime = System.currentTimeMillis();
		App.addLog(TAG_LOG+"unpremeditatedDisconnect() call disconnectFromServer()");
		disconnectFromServer(false);
	}


	/**
	 * Uses the list's equals-based contains, so it answers true until a removal path or a queue
	 * replacement drops the task. It returns false when no queue exists.
	 */
	public boolean isTaskLive(NetworkTask  task)
	{
		if(tasksForServer ==null)
			return false;
		return tasksForServer.contains(task);
	}

	/**
	 * A null queue throws inside the try, and the method then reports 0.
	 */
	public int getTasksCount()
	{
		int result = 0;
		try
		{
			result = tasksForServer.size();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Called by the connection loop only when bytes are available. A pending deferred disconnect
	 * is re-armed for each incoming packet, so steady traffic keeps pushing the deadline 5 s
	 * ahead.
	 */
	private void handleServerData() throws RepeatSignal
	{

		App.addLog(TAG_LOG+"handleServerData() ");

		if (isNeedDefferedDisconnect)
		{
			App.addLog(TAG_LOG+"handleServerData() call defferedDisconnect()");
			defferedDisconnect();
		}
		MSGPacket answer = new MSGPacket_v1();
		try
		{
			// Reads and decrypts one packet with the current server session key. An IOException
			// ends the connection. A RepeatSignal raised here is only printed, and the packet is
			// dispatched as it stands.
			answer.readPacket(serverIS, DataFacade.security.server_session_key);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			App.addLog(TAG_LOG+"handleServerData()  IOException = " + e+", call unpremeditatedDisconnect()");
			unpremeditatedDisconnect();
			return;
		}
		catch(RepeatSignal e)
		{
			e.printStackTrace();
		}
		byte commandCode = answer.getCommandCode();
		App.addLog(TAG_LOG+"handleServerData()  commandCode = " + (String.format("%02X ", commandCode)));
		// Codes 64, 76 and 82 are commands the server starts itself; every other code is taken as
		// an answer to a request.
		if(!isServerCommand(commandCode))
		{
			handleServerAnswer(answer);
		}
		else
		{
			handleServerCommand(answer);
		}
	}

	/**
	 * Matches an incoming answer against currentTaskForServer and hands it over through setOut. A
	 * thrown RepeatSignal reaches the connection loop, which clears the current task and holds
	 * back sending for SERVER_REPEAT_SIGNAL_TIMEOUT.
	 */
	private void handleServerAnswer(MSGPacket answer) throws RepeatSignal
	{
		if(answer==null)
		{
			App.addLog(TAG_LOG+"handleServerAnswer()   answer == null");
		}
		else
		{
			byte commandCode = answer.getCommandCode();

			// With no current task, only a code 75 packet is acted on; any other answer is
			// dropped.
			if (currentTaskForServer==null)
			{
				App.addLog(TAG_LOG+"handleServerAnswer() currentTaskForServer==null, commandCode from server = " + String.format("%02X ", commandCode));
				if(commandCode==75)
				{
					handleUnexpectedSetGateStateCommandFromServer(answer);
				}
				return;
			}


			// Any answer clears the wait, even one that matches none of the checks below.
			waitingResponse = false;

			App.addLog(TAG_LOG+"handleServerAnswer() commandCode = " + String.format("%02X ", commandCode));
			if (currentTaskForServer != null)
			{
				App.printDebugLogToConsole(TAG,"handleServerAnswer() commandCode = " + String.format("%02X ", commandCode)+" currentTaskForServer.getCommandCode()="+String.format("%02X ", currentTaskForServer.getCommandCode()));
                // A task with code 65 takes code 66 as its result. A reply of 65 asks for the
                // request to be repeated.
                if (currentTaskForServer.getCommandCode() == 65 && (commandCode == 66||commandCode == 65))
				{
					if(commandCode == 66)
					{
						App.printDebugLogToConsole(TAG,"handleServerAnswer() CRLTask currentTaskForServer.setOut(answer)");
						currentTaskForServer.setOut(answer);
					}
					else
					{
						App.printDebugLogToConsole(TAG,"handleServerAnswer() CRLTask throw new RepeatSignal()");
						throw new RepeatSignal();
					}
				}
				// An answer whose code equals the task's own code is handed over here. For code 71
				// the check below can still throw RepeatSignal after this.
				if (currentTaskForServer.getCommandCode() == commandCode)
				{
					App.printDebugLogToConsole(TAG,"handleServerAnswer() currentTaskForServer.setOut(answer) - command = "+String.format("%02X ", commandCode));
					currentTaskForServer.setOut(answer);
				}

				// A task with code 71 takes code 72 as its result. A reply of 71 is a refusal,
				// decided by bit 7 of the first data byte. Null or empty data, or the bit set (for
				// example first byte 0x80), means retry; the bit clear (for example 0x00) stores
				// the device-deactivated message with no retry.
				if ((currentTaskForServer.getCommandCode() == 71) &&
						(commandCode == 72 || commandCode == 71))
				{
					if (commandCode == 72)
					{
						App.printDebugLogToConsole(TAG,"handleServerAnswer() ConfigurationTask currentTaskForServer.setOut(answer) "+String.format("%02X ", currentTaskForServer.getCommandCode()));
						currentTaskForServer.setOut(answer);
					}
					else
					{
						App.printDebugLogToConsole(TAG,"handleServerAnswer() ConfigurationTask сервер не готов выдать конфигурацию");

						if(answer.getData()==null)
							throw new RepeatSignal();
						if(answer.getData().length==0)
							throw new RepeatSignal();
						int byte0 = getBit(7 , answer.getData()[0]);
						if (byte0 != 0)
							throw new RepeatSignal();
						else
							userMessage = context.getResources().getString(R.string.notifDeviceDisactivated);
					}
				}

				// A code 75 packet that arrives while a different task is current still goes to
				// the gate-state handler.
				if (commandCode == 75)
				{
					if (currentTaskForServer.getCommandCode() != commandCode)
						handleUnexpectedSetGateStateCommandFromServer(answer);
				}
			}
		}
	}


	/**
	 * Reacts to a gate-state packet (code 75). The low six bits are compared with 0x02, the value
	 * of GATE_STATE_CONTROL. Example: 0x42 & 0x3F = 0x02 takes the control branch, while 0x43
	 * gives 0x03 and takes the failure branch. The failure branch notifies, disconnects from the
	 * system in the app, and retries the gate connection after 5 s on a daemon thread. The control
	 * branch completes a queued connect task with this packet and clears every code 75 task.
	 */
	private void handleUnexpectedSetGateStateCommandFromServer(MSGPacket answer)
	{

		byte gateState = answer.getGateState(true);
		App.printDebugLogToConsole(TAG,"handleUnexpectedSetGateStateCommandFromServer() gateState = " + gateState);

		int gateStateWithoutIsAlarms = (gateState & (byte)0x3F);
		if (gateStateWithoutIsAlarms != (byte)0x02)
		{
			App.printDebugLogToConsole(TAG,"handleUnexpectedSetGateStateCommandFromServer() НС не в режиме управления call unpremeditatedDisconnect(), gateState = " + answer.getGateState(true));
			userMessage = context.getResources().getString(R.string.notifFailedGateState);
			MivoLinNotificationManager.getInstance(context).connectionToServerFailed(userMessage);
			// Dereferences configuration, so setConfiguration must have run before such a packet
			// arrives.
			dataFacade.disconnectFromSystemInApp(configuration.getSystem().getName() );

			new DaemonThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(5000);
					}
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
					App.setTryConSystemName(configuration.getSystem().getName());
					dataFacade.connectToGateByServer();
				}
			}).start();

		}
		else
		{
			App.addLog(TAG_LOG+"handleUnexpectedSetGateStateCommandFromServer() НС в режиме управления");
			ConnectToGateByServerTask connectToGateByServerTaskFromTheQueue = null;
			if (isQueueContainsConnectToGateByServerTask())
			{
				connectToGateByServerTaskFromTheQueue = getConnectTaskFromQueue();
			}
			if (connectToGateByServerTaskFromTheQueue != null)
			{
				connectToGateByServerTaskFromTheQueue.setOut(answer);
				// The queued task gets a time marker of 0 before all code 75 tasks, and the
				// current one if it has that code, are removed.
				connectToGateByServerTaskFromTheQueue.setTimeMarker(0);
				removeConnectToGateByServerTasksFromQueue();
			}
		}
	}


	private boolean isQueueContainsConnectToGateByServerTask()
	{
		return isQueueContainsTaskByCommandCode((byte) 75);
	}


	/**
	 * Scans the queue in order and stops at the first task with the given code.
	 */
	private boolean isQueueContainsTaskByCommandCode(byte commandCode)
	{
		boolean result = false;
		synchronized(tasksForServer)
		{
			for (NetworkTask tmp : tasksForServer)
			{
				if (tmp.getCommandCode() == commandCode)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}


	/**
	 * Requires every queued code 75 task to be a ConnectToGateByServerTask, because the cast fails
	 * for any other type.
	 */
	private ConnectToGateByServerTask getConnectTaskFromQueue()
	{
		ConnectToGateByServerTask connectToGateByServerTask = null;
		NetworkTask networkTask = getTaskFromQueueByCommandCode((byte) 75);

		if (networkTask == null)
		{
				connectToGateByServerTask = null;
		}
		else
		{
			connectToGateByServerTask = (ConnectToGateByServerTask)networkTask ;
		}

		return connectToGateByServerTask;
	}


	/**
	 * Берем из очереди задачу по заданному коду
	 * @param commandCode код искомой задачи
	 * @return искомая задача (NetworkTask), или null
	 */
	private NetworkTask getTaskFromQueueByCommandCode(byte commandCode)
	{
		NetworkTask result = null;

		synchronized(tasksForServer)
		{
			for (NetworkTask task : tasksForServer)
			{
				if (task.getCommandCode() == commandCode)
				{
					result = task;
					break;
				}
			}
		}

		return result;
	}

	private void removeConnectToGateByServerTasksFromQueue()
	{
		removeTasksFromQueueByCommandCode((byte) 75);
	}

	/**
	 * Collects every task with the given code and removes them in one removeAll call. If the
	 * current task has the same code it is cleared too, so the loop can send the next task without
	 * waiting for a timeout.
	 */
	private void removeTasksFromQueueByCommandCode(byte commandCode)
	{
		Set<NetworkTask> setTasksToRemove = new HashSet<>();

		synchronized(tasksForServer)
		{
			if (tasksForServer.size() > 0)
			{
				for (NetworkTask tmp : tasksForServer)
				{
					App.printDebugLogToConsole(TAG,"removeTasksFromQueueByCommandCode() curTask = " + String.format("%02X ", tmp.getCommandCode()));
				}
			}

			for (NetworkTask curTask : tasksForServer)
			{
				if (curTask.getCommandCode() == commandCode)
				{
					setTasksToRemove.add(curTask);
				}
			}
			if (setTasksToRemove.size() > 0)
			{
				tasksForServer.removeAll(setTasksToRemove);
			}

			App.printDebugLogToConsole(TAG,"removeTasksFromQueueByCommandCode() removed tasks count = " + setTasksToRemove.size() + ", left tasks = " + tasksForServer.size());
		}
		App.printDebugLogToConsole(TAG,"removeTasksFromQueueByCommandCode() waitingResponse = " + waitingResponse + ", currentTaskForServer = " + (currentTaskForServer==null ? "null" : String.format("%02X ", currentTaskForServer.getCommandCode())));

		if (currentTaskForServer != null)
		{
			if (currentTaskForServer.getCommandCode() == commandCode)
			{
				App.printDebugLogToConsole(TAG,"removeTasksFromQueueByCommandCode() set currentTaskForServer = null, set waitingResponse = false");
				currentTaskForServer = null;
				waitingResponse = false;
			}
		}
	}

	/**
	 * Only three codes reach this switch, because isServerCommand admits no others.
	 */
	private void handleServerCommand(MSGPacket answer)
	{
		byte commandCode = answer.getCommandCode();
		App.addLog(TAG_LOG+"handleServerCommand() commandCode = " + String.format("%02X ", commandCode));

		switch (commandCode)
		{
			case 64:
				handleServerServiceCommand(answer);
				break;

			case 76:
				handleServerGetChannelsCommand(answer);
				break;

			case 82:
				handleServerNotificationsCommand(answer);
				break;
		}
	}

	/**
	 * The first data byte selects the action. A value of 0 stores the server's disconnect timeout
	 * and drops the connection. A value of 6 shows the connected notification, queues a code 64
	 * reply carrying 6, and may start a local gate connection. Null data is treated as a lost
	 * link.
	 */
	private void handleServerServiceCommand(MSGPacket answer)
	{
		if (answer.getData() == null)
		{
			App.addLog(TAG_LOG+"handleServerServiceCommand()  answer.getData()==null call unpremeditatedDisconnect()");
			unpremeditatedDisconnect();
		}
		else
		{
			if (answer.getData()[0] == 0)
			{
				// The loop later multiplies this value by 1000. Example: 30 makes the loop wait
				// 30,000 ms after the disconnect before reconnecting.
				serverDisconnectTimeoutFromServer = answer.getDisconnectTimeout();
				App.addLog(TAG_LOG+"handleServerServiceCommand()  call unpremeditatedDisconnect(), disconnect timeout = " + serverDisconnectTimeoutFromServer);
				unpremeditatedDisconnect();
			}

			if (answer.getData()[0] == 6)
			{
				if(configuration!=null)
					MivoLinNotificationManager.getInstance(context).connectToGateByServer(configuration.getSystem().getName());

				// The reply goes into answersForServerCommand, and the loop writes it as a code 64
				// packet once the line is quiet.
				byte commandCode = 64;
				answerForServerCommand = new Object[0];
				answerForServerCommandCode = commandCode;
				synchronized(answerForServerCommand)
				{
					answerForServerCommand = new Object[] {(byte) 6 };
				}

				synchronized(answersForServerCommand)
				{
					answersForServerCommand.add(new AnswerForServerCommand(answerForServerCommandCode, answerForServerCommand));
				}
				tryConnectToGateLocallyIfNecessary();
			}
		}
	}


	/**
	 * Runs on the connection thread, so no other reads or writes happen while it waits. It waits
	 * up to 10 s, in 100 ms steps, for a configuration, then parses the packet through
	 * GetChannelsFromServer, retrying getResult for up to another 10 s. It queues a code 76 reply
	 * carrying 0 when no result was obtained, or -1 when the channel values were applied.
	 */
	private void handleServerGetChannelsCommand(MSGPacket answer)
	{
		// Clearing the count re-enables the outer-disconnect path and stops the thread-end
		// certificate retry.
		certificateExceptionsCount = 0;
		long time = System.currentTimeMillis();
		while(configuration == null && time + 10 * 1000 > System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		// Without a configuration no reply is queued at all.
		if(configuration == null)
		{
			App.addLog(TAG_LOG+"handleServerGetChannelsCommand()  configuration = null");
		}
		else
		{
			GetChannelsFromServer getChannelsFromServer = new GetChannelsFromServer(configuration);
			getChannelsFromServer.setOut(answer);

			Configuration confWithServerValues = null;

			try
			{
				confWithServerValues = getChannelsFromServer.getResult();
			}
			catch (ConfigurationFailed e)
			{
				e.printStackTrace();
				App.addLog(TAG_LOG+"handleServerGetChannelsCommand() ConfigurationFailed");
				// When parsing fails, the user is told to update, the system is stopped and no
				// reply is sent.
				MivoLinNotificationManager.getInstance(App.getContext()).failed(App.getContext().getResources().getString(R.string.notificationNeedUpdateGateAndApp));
				dataFacade.stopSystem("");

				return;
			}

			long connectionTime = System.currentTimeMillis();
			while(confWithServerValues == null && connectionTime + 10 * 1000 > System.currentTimeMillis())
			{
				try
				{
					confWithServerValues = getChannelsFromServer.getResult();
				}
				catch (ConfigurationFailed e)
				{
					e.printStackTrace();
					App.addLog(TAG_LOG+"handleServerGetChannelsCommand() ConfigurationFailed");
					MivoLinNotificationManager.getInstance(App.getContext()).failed(App.getContext().getResources().getString(R.string.notificationNeedUpdateGateAndApp));
					dataFacade.stopSystem("");
					return;
				}

				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			byte commandCode =  76;
			answerForServerCommand = new Object[0];
			answerForServerCommandCode = commandCode;
			synchronized(answerForServerCommand)
			{
				if(confWithServerValues == null)
				{
					answerForServerCommand = new Object[] {(byte) 0 };
				}
				else
				{
					// Channel values come from the server's configuration, and permissions come
					// from the local one. Security channels are pushed only when the server
					// configuration defines security.
					List<Channel> channelsFromServer = ChannelsHelper.getChannelsFromTargetConfWithPermissionsFromSourceConf(configuration, confWithServerValues);

					answerForServerCommand = new Object[] {(byte) -1 };
					dataFacade.setChannelsValuesToClient((ArrayList<Channel>)channelsFromServer);
					if (confWithServerValues.getSystem().getSecurity() != null)
					{
						List<Channel> securityChannelsFromServer = ChannelsHelper.getSecurityChannelsFromTargetConfWithPermissionsFromSourceConf(configuration, confWithServerValues);
						dataFacade.setChannelsValuesToClient((ArrayList<Channel>)securityChannelsFromServer);
					}

					// Copies of received notifications are shown only when the server sent at
					// least one.
					if (confWithServerValues.getReceivedNotifications().size() > 0 )
					{
						dataFacade.showCopiesOfSmsAndEmailNotifications(confWithServerValues.getReceivedNotifications());
					}
				}
			}

			synchronized(answersForServerCommand)
			{
				answersForServerCommand.add(new AnswerForServerCommand(answerForServerCommandCode, answerForServerCommand));
			}
		}
	}

	/**
	 * Acknowledges the notifications with an OK reply under code 82 before passing them on. A
	 * packet with null data gets no reply.
	 */
	private void handleServerNotificationsCommand(MSGPacket answer)
	{
		App.printDebugLogToConsole(TAG,"handleServerNotificationsCommand() ");

		if (answer.getData() == null)
		{
			App.addLog(TAG_LOG+"handleServerNotificationsCommand()  answer.getData()==null");
		}
		else
		{
			Set<ImNotification> notifications = answer.getNotifications();
			sendAnswerOkForServerCommand((byte) 82);
			dataFacade.onNotificationsReceive(notifications);
		}
	}

	/**
	 * Queues a reply with the single parameter -1 (0xFF), which the handlers use to mean success.
	 */
	private void sendAnswerOkForServerCommand(byte commandCode)
	{
		answerForServerCommand = new Object[0];
		answerForServerCommandCode = commandCode;
		synchronized(answerForServerCommand)
		{
			answerForServerCommand = new Object[] {(byte) -1 };
		}
		synchronized(answersForServerCommand)
		{
			answersForServerCommand.add(new AnswerForServerCommand(answerForServerCommandCode, answerForServerCommand));
		}
	}


	/**
	 * Starts a direct gate connection when the configuration allows one, WiFi is up, no gate
	 * connection exists and the SSID check passes. The check passes when the stored SSID matches
	 * the current network, is empty, or equals the no-SSID setting text. While the core service
	 * runs, the stored SSID is forced to empty, so the check always passes. Any exception is
	 * swallowed.
	 */
	private void tryConnectToGateLocallyIfNecessary()
	{
		try
		{
			SettingsManager settingsManager = new SettingsManager(context, configuration.getSystem());
			String localSSID = (String)settingsManager.getSettings(SettingsTabs.SSID);


			if(OsHelper.isCoreServiceRunning())
				localSSID = "";
			String tmpSSID = "";
			boolean rightLocalSSID =
					(NetworkManager.getWiFiSSID(context)).equals(localSSID) ||
					(localSSID).equals(tmpSSID) ||
					(localSSID).equals(context.getResources().getString(R.string.prefGateSSIDNoSSID));

			Boolean useLocalConnection = ConnectionInformator.canConnectToConfigByGate(configuration);
			App.printDebugLogToConsole(TAG,"tryConnectToGateLocallyIfNecessary() localSSID = " + localSSID + ", rightLocalSSID = " + rightLocalSSID + ", useLocalConnection = " + useLocalConnection + ", App.isConnectedToSystemByGate() = " + App.isConnectedToSystemByGate());
			if (useLocalConnection)
			{
				if (NetworkManager.isWiFiAvailable(context) && rightLocalSSID && !App.isConnectedToSystemByGate())
				{
					App.addLog(TAG_LOG+"tryConnectToGateLocallyIfNecessary() call startTryConnectToGateLocally()");
					dataFacade.startTryConnectToGateLocally();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Writes the shared static field. The command handlers, the disconnect paths and start() read
	 * it, and several of them dereference it without a null check.
	 */
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	/**
	 * Opens and authenticates the socket. It returns without doing anything while another attempt
	 * runs or within 2 s of the last one; for example, with the last end at 10,000 and now 11,500,
	 * 12,000 < 11,500 is false. isServerConnectionActive is set even when it skips. On success
	 * isServerConnection and currConnectionRoot are set; on failure the error is logged and
	 * notified, and only InvalidSubjectDNNameException and CertificateException propagate.
	 */
	private synchronized void connectToServer(boolean root) throws CertificateException, InvalidSubjectDNNameException
	{

		long now = System.currentTimeMillis();
		boolean isTimeToStart = false;
		if ((lastServerEndConnectionTime + RECONNECT_TO_SERVER_MIN_TIMEOUT) < now)
		{
			isTimeToStart = true;
		}
		isServerConnectionActive = true;

		if (!isConnectingToServerRunning && isTimeToStart)
		{
			isConnectingToServerRunning = true;
			try
			{
				try
				{
					if(App.isConnectedToSystemByServer()&&!App.isConnectedToSystemByGate())
						App.setSystemConnectionState(configuration.getSystem().getName(),false);
				}
				catch(NullPointerException e)
				{
					App.addLog(TAG_LOG+"connectToServer() NullPointerException = " + e);
					e.printStackTrace();
				}
				waitingResponse = false;
				isOuterDisconnectCommand = false;

				// One failed reachability test is not enough: only a second failure right after it
				// marks the server unreachable, and that throws an IOException into the catch
				// below.
				if (NetworkManager.isAllowedInternetConnectionAvailable(context) && !NetworkManager.isSiteAvailable(context))
				{
					App.addLog(TAG_LOG+"connectToServer() server is not available");

					// повторная проверка перед тем, как считать сервер недоступным
					if (NetworkManager.isAllowedInternetConnectionAvailable(context) && !NetworkManager.isSiteAvailable(context))
					{
						isConnectingToServerRunning = false;
						lastServerEndConnectionTime = System.currentTimeMillis();
						App.setSiteDisableAndAndroidGuessInternetEnable(true);
						MivoLinNotificationManager.getInstance(context).internetFailed();
						throw new IOException("server is not available");
					}
					App.setSiteDisableAndAndroidGuessInternetEnable(false);
				}

				MivoLinNotificationManager.getInstance(context).removeInternetFailedNotification();
				// Retries every 15 s until the socket is connected, including when the host name
				// does not resolve. Only an exception or a stop request leaves this loop otherwise.
				while((serverSocket == null)||!(serverSocket.isConnected()))
				{
					// A socket left unconnected by the previous pass is closed before a new one is
					// made.
					if(serverSocket != null)
					{
						serverSocket.close();
						serverSocket = null;
					}

					// A stop request between retries ends the attempt and releases the guard.
					if (!isServerConnectionActive)
					{
						isConnectingToServerRunning = false;
						lastServerEndConnectionTime = System.currentTimeMillis();
						return;
					}

					App.printDebugLogToConsole(TAG,"connectToServer() before create socket in while, hash = "+this.hashCode());

					// a disconnect that has not yet looked at serverSocket leaves this one alone
					synchronized (NetworkController.class)
					{
						serverSocket = new Socket();
					}
					// Reads on this socket time out after 60 s.
					serverSocket.setSoTimeout(60000);

					// The address is resolved again on each pass, so a host that failed to resolve
					// earlier can succeed later.
					InetSocketAddress serverAddress = new InetSocketAddress(context.getResources().getString(R.string.server_host), server_port);
					boolean isServerAddressResolved = !serverAddress.isUnresolved();

					String serverAddressIP = isServerAddressResolved ? serverAddress.getAddress().toString() : "undefined";
					App.addLog(TAG_LOG+"connectToServer() isServerAddressResolved = " + isServerAddressResolved + ", ip = " + serverAddressIP);

					if (isServerAddressResolved)
					{
						App.addLog(TAG_LOG+"connectToServer() before serverSocket.connect(serverAddress, 15000)");
						try
						{
							// A connect failure only shows a toast. The loop then sleeps 15 s and
							// tries again.
							serverSocket.connect(serverAddress, 15000);
						}
						catch (IOException e)
						{
							App.addLog(TAG_LOG+"connectToServer() serverSocket.connect(serverAddress, 15000) IOException = " + e);

							MivoLinNotificationManager.showErrToast(context, context.getString(R.string.socket_connection_error_message));
						}
						catch(Exception e)
						{
							App.addLog(TAG_LOG+"connectToServer() serverSocket = " + serverSocket + ", serverAddress = " + serverAddress + " Exception = " + e);

							MivoLinNotificationManager.showErrToast(context, context.getString(R.string.socket_creating_error_message));
						}
						App.addLog(TAG_LOG+"connectToServer() after serverSocket.connect(serverAddress, 15000)");
					}


					App.addLog(TAG_LOG+"connectToServer() serverSocket.isConnected() = " + serverSocket.isConnected());

					if (!isServerAddressResolved || !serverSocket.isConnected())
					{
						try
						{
							Thread.sleep(15000);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				App.printDebugLogToConsole(TAG,"connectToServer() before serverIS");
				serverIS = serverSocket.getInputStream();
				App.printDebugLogToConsole(TAG,"connectToServer() before serverOS");
				serverOS = serverSocket.getOutputStream();
				App.addLog(TAG_LOG+"connectToServer() Socket has been opened");

				boolean conTmp = false;

				MSGPacket packet = new MSGPacket_v1();
				try
				{
					// Whatever the server sends first, waited for up to 1 s, is read and discarded
					// before the handshake.
					readStartServerData();

					// set connecting to gate by server process
					App.setConnectingToSystemByServer(true);
					//enter in secure connection mode
					App.printDebugLogToConsole(TAG,"connectToServer() call packet.connect()");
					// Runs the secure handshake on the new streams. Its boolean result decides
					// success, and the finally block below closes the socket whenever it is false,
					// including when an exception escapes.
					conTmp = packet.connect(serverIS, serverOS, true, root ,null);
					App.setConnectingToSystemByServer(false);

				}
				catch(ConfigurationFailed e)
				{
					e.printStackTrace();
					conTmp = false;
				}
				catch(ServerBusyException e)
				{
					e.printStackTrace();
				}
				catch(ProtocolVersionException e)
				{
					App.addLog(TAG_LOG+"connectToServer() ProtocolVersionException, set isServerConnectionActive = false");
					isServerConnectionActive = false;
					dataFacade.needUpdateApp();
					e.printStackTrace();
				}
				finally
				{
					App.setConnectingToSystemByServer(false);
					if (!conTmp)
						closeServerSocket();
				}
				App.addLog(TAG_LOG+"connectToServer() conTmp =" + conTmp);
				// A failed handshake while still active notifies only on the first consecutive
				// failure, then pauses SERVER_RECONNECT_TIMEOUT before calling itself again.
				if(!conTmp&&isServerConnectionActive)
				{
					if (!failed)
					{
						MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifConnectToGateByServerFailed));
					}
					failed = true;
					Thread.sleep(SERVER_RECONNECT_TIMEOUT);
					isConnectingToServerRunning = false;
					lastServerEndConnectionTime = System.currentTimeMillis();

					App.addLog(TAG_LOG+"connectToServer() call   connectToServer()");
					connectToServer(root);
					lastServerEndConnectionTime = System.currentTimeMillis();
					return;
				}
				else if (conTmp)
				{
					isServerConnection =  true;
					currConnectionRoot =  root;
					failed = false;
				}
			}
			catch(IOException e)
			{
				App.addLog(TAG_LOG+"connectToServer() IOException =" + e);
				MivoLinNotificationManager.getInstance(context).connectionFailed();
				e.printStackTrace();
			}
			catch(SignatureException e)
			{
				App.addLog(TAG_LOG + "connectToServer() SignatureException = " + e);
				e.printStackTrace();
				MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifConnectToGateByServerFailed));
			}
			catch(InterruptedException e)
			{
				App.addLog(TAG_LOG+"connectToServer() InterruptedException =" + e);
				MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifConnectToGateByServerFailed));
				e.printStackTrace();
			}
			catch(NoSuchAlgorithmException e)
			{
				App.addLog(TAG_LOG+"connectToServer() NoSuchAlgorithmException =" + e);
				e.printStackTrace();
			}
			catch(InvalidKeyException e)
			{
				App.addLog(TAG_LOG+"connectToServer() InvalidKeyException =" + e);
				e.printStackTrace();
			}
			catch(InvalidSubjectDNNameException e)
			{
				App.addLog(TAG_LOG+"connectToServer() InvalidSubjectDNNameException = " + e);
				MivoLinNotificationManager.getInstance(context).hackerAttack(context.getResources().getString(R.string.notifHackerAttack));
				e.printStackTrace();
				tasks.clear();
				invalidSubjectDNName.set(true);
				isConnectingToServerRunning = false;
				lastServerEndConnectionTime = System.currentTimeMillis();
				throw e;
			}
			catch(InvalidGateIDException e)
			{
				App.addLog(TAG_LOG+"connectToServer() InvalidGateIDException =" + e);
				e.printStackTrace();
			}
			App.addLog(TAG_LOG+"connectToServer() isServerConnection =" + isServerConnection);
			// Reports whether the connection thread now has a live server connection.
			dataFacade.setIsServerThreadRun(isServerConnection);


			App.addLog(TAG_LOG+"connectToServer() finish()");
			isConnectingToServerRunning = false;
			lastServerEndConnectionTime = System.currentTimeMillis();
		}
	}


	/**
	 * Takes the same class lock as socket creation and the disconnect thread, so they cannot
	 * interleave. It nulls the socket and both streams.
	 */
	private static void closeServerSocket()
	{
		synchronized (NetworkController.class)
		{
			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				serverSocket = null;
				serverIS = null;
				serverOS = null;
			}
		}
	}


	/**
	 * Drains the greeting bytes without using them.
	 */
	private void readStartServerData()
	{
		int availableBytes = getAvailableServerDataLength();

		readServerData(availableBytes);
	}


	/**
	 * Polls available() every 50 ms for up to 1 s and stops at the first non-zero value.
	 * Exceptions are ignored, so a broken stream yields 0.
	 */
	private int getAvailableServerDataLength()
	{
		long failTime = System.currentTimeMillis() + 1 * 1000;
		int result = 0;
		while (result == 0 && failTime > System.currentTimeMillis())
		{
			try
			{
				result = serverIS.available();
				Thread.sleep(THREAD_SLEEP_TIMEOUT * 5);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}


	/**
	 * Reads until the requested count arrives or 5 s pass. A count of 0, or any exception, yields
	 * an empty array.
	 */
	private byte[] readServerData(int readdata)
	{
		byte[] result = null;
		if (readdata == 0)
		{
			result = new byte[0];
		}
		else
		{
			try
			{
				result = new byte[readdata];
				int read = serverIS.read(result);
				long failTime = System.currentTimeMillis() + 5 * 1000;
				while (read < readdata && failTime > System.currentTimeMillis())
				{
					read += serverIS.read(result, read, readdata - read);
					Thread.sleep(THREAD_SLEEP_TIMEOUT);
				}
			}
			catch (Exception e)
			{
				result = new byte[0];
				e.printStackTrace();
			}
		}

		return result;
	}


	/**
	 * Returns at once; the teardown runs on a daemon thread under the class lock. The socket is
	 * captured at call time, so if a new socket replaced it in the meantime the thread does
	 * nothing. Otherwise it sends a code 64 packet carrying 0x00 when a session key exists, closes
	 * the streams and socket, nulls the fields, and resets the connection flags.
	 */
	private synchronized void disconnectFromServer(final boolean needNotification)
	{
		App.printDebugLogToConsole(TAG,"disconnectFromServer() out start");
		final Socket socketToClose = serverSocket;

		DaemonThread dt = new DaemonThread(new Runnable()
		{
			public void run()
			{
				synchronized (NetworkController.class)
				{
					// a connection opened since the call is not this disconnect's to close; the check
					// and the work below hold the lock that connectToServer takes to open one
					if (serverSocket != socketToClose)
						return;
					// Replies still owed to the server are discarded.
					answersForServerCommand  = new ArrayList<AnswerForServerCommand>();
					App.addLog(TAG_LOG+"disconnectFromServer() start");
					if(serverSocket ==null)
						App.addLog(TAG_LOG+"disconnectFromServer() serverSocket == null");
					if(serverSocket !=null && serverSocket.isConnected())
					{
						App.addLog(TAG_LOG+"disconnectFromServer() serverSocket.isConnected() = true");
						try
						{
							if (DataFacade.security.server_session_key == null)
							{
								App.addLog(TAG_LOG+"disconnectFromServer() server_session_key == null");
							}
							else
							{
								MSGPacket tmp = new MSGPacket_v1();
								tmp.setCommandCode((byte) 64);
								tmp.setParameters(new Object[] {(byte) 0x00});
								serverOS.write(tmp.makePacket(DataFacade.security.server_session_key));
								serverOS.flush();
							}

							serverOS.close();
							serverIS.close();
							serverSocket.close();

									App.addLog(TAG_LOG+"disconnectFromServer() serverSocket has been closed");

						}
						catch(IOException e)
						{

							MivoLinNotificationManager.getInstance(context).connectionFailed();
							App.addLog(TAG_LOG+"disconnectFromServer() IOException = " + e);
						}
						catch(NullPointerException e)
						{
							MivoLinNotificationManager.getInstance(context).connectionFailed();
							App.addLog(TAG_LOG+"disconnectFromServer() NullPointerException = " + e);
						}
						finally
						{
							try
							{
								// Closes the captured socket again whatever happened above, so a
								// failed write still releases it.
								socketToClose.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
					}
					if (serverSocket == socketToClose)
					{
						serverSocket =null;
						serverOS=null;
						serverIS=null;
					}

					// A notification is shown only when the caller asked for one and neither a
					// gate nor a server connection remains.
					if(!App.isConnectedToSystemByGate()&&!App.isConnectedToSystemByServer()&&needNotification)
						MivoLinNotificationManager.getInstance(context).connectionToServerFailed(userMessage);

					isServerConnection = false;

					if(configuration!=null)
						dataFacade.onSystemDisconnectedFromServer(configuration.getSystem().getName());

					try
					{
						if(App.isConnectedToSystemByServer()&&!App.isConnectedToSystemByGate())
							App.setSystemConnectionState(configuration.getSystem().getName(),false);
						App.setConnectedToSystemByServer(false, configuration.getSystem().getName());
					}
					catch(NullPointerException e)
					{
						e.printStackTrace();
					}
					waitingResponse = false;
					dataFacade.setIsServerThreadRun(false);
						App.addLog(TAG_LOG+"disconnectFromServer() finish");
				}
			}
		});
		dt.start();
		App.printDebugLogToConsole(TAG,"disconnectFromServer() out finish");
	}

	/**
	 * A new controller replaces the old one when none exists or the old one stopped working. The
	 * constructor has static side effects, so this also resets flags for the whole class. The
	 * method throws and forgets the controller while the subject-name flag is set.
	 */
	public static NetworkController getInstance(Context paramContext, DataFacade df) throws InvalidSubjectDNNameException
	{
		App.printDebugLogToConsole(TAG,"getInstance() controller = " + controller);

		if(controller == null)
			controller = new NetworkController(paramContext, df);
		else if(!controller.isWorking)
			controller = new NetworkController(paramContext, df);

		if (invalidSubjectDNName.get())
        {
            controller = null;
            throw  new InvalidSubjectDNNameException("invalidSubjectDNName");
        }

		return controller;
	}

	/**
	 * Each call moves the deadline to now + 5 s. Example: a call at 10,000 gives 15,000. The
	 * connection loop then stops the controller unless the user asked for the server connection.
	 */
	public void defferedDisconnect()
	{
		App.addLog(TAG_LOG+"defferedDisconnect() ");
		isNeedDefferedDisconnect = true;
		defferedDisconnectTime = System.currentTimeMillis() + SERVER_DEFFERED_DISCONNECT_TIMEOUT;
	}


	/**
	 * Resets the connection flags only when no connection thread is alive, so a running thread
	 * keeps its state.
	 */
	private NetworkController(Context context, DataFacade dataFacade)
	{
		App.addLog(TAG_LOG+"NetworkController() constructor");
		this.context = context;
		invalidSubjectDNName =  new AtomicBoolean(false);
		tasks =  new CopyOnWriteArrayList<NetworkTask>();
		certificateExceptionsCount = 0;
		if (serverConnectionThread == null || !serverConnectionThread.isAlive())
		{
			isServerConnection = false;
			App.printDebugLogToConsole(TAG,"NetworkController() set isConnectionThreadWorking = false");
			isConnectionThreadWorking = false;
		}

		this.dataFacade = dataFacade;
		isWorking = true;
	}

	/**
	 * Restarts the connection thread when none runs, the root mode changed, a deferred disconnect
	 * is pending, the thread runs without a connection, or it was told to stop and has not ended
	 * yet.
	 */
	public void start()
	{
		App.addLog(TAG_LOG+"start() isConnectionThreadWorking = " + isConnectionThreadWorking + " currConnectionRoot = " + currConnectionRoot + " root = " + root);
		if ( !isConnectionThreadWorking ||
			(currConnectionRoot != root ) ||
			(isConnectionThreadWorking && isNeedDefferedDisconnect) ||
			(isConnectionThreadWorking && !isServerConnection) ||
			(isConnectionThreadWorking && !isServerConnectionActive) )
		{
			// An old thread is stopped without clearing wasOuterStop afterwards, so a stop()
			// arriving during the 50 ms polling wait below cancels this start.
			if (isConnectionThreadWorking)
			{
				App.addLog(TAG_LOG+"start() call innerStop()");
				wasOuterStop = false;
				innerStop(true);
				App.addLog(TAG_LOG+"start() waiting while connectionThread will be stopped");
				while (isConnectionThreadWorking)
				{
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				App.addLog(TAG_LOG+"start() waiting while connectionThread has been stopped");
				if (wasOuterStop)
				{
					App.addLog(TAG_LOG+"start() connection must be cancel, stop start()");
					return;
				}
			}

			App.addLog(TAG_LOG+"start() connection thread isn't working");

			// Clears shared state before the new thread reads it. The fresh queue also discards
			// any tasks added before this start.
			currConnectionRoot = root;
			isOuterDisconnectCommand = false;
			isServerConnectionActive = true;
			isServerConnection = false;
			try
			{
				if(App.isConnectedToSystemByServer()&&!App.isConnectedToSystemByGate())
					App.setSystemConnectionState(configuration.getSystem().getName(),false);
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			dataFacade.setIsServerThreadRun(false);
			if (serverConnectionThread != null)
				App.addLog(TAG_LOG+"start() serverConnectionThread.isAlive() = " + serverConnectionThread.isAlive());
			else
				App.addLog(TAG_LOG+"start()  serverConnectionThread = null");

			isNeedDefferedDisconnect = false;
			defferedDisconnectTime = Long.MAX_VALUE;
			tasksForServer =  new CopyOnWriteArrayList<NetworkTask>();
			repeatTime =  0;

			App.addLog(TAG_LOG + "start()  call serverConnectionThread.start()");
			serverConnectionThread = new ServerConnectionThread() ;
			serverConnectionThread.start() ;
		}
		App.addLog(TAG_LOG + "start() finish");
	}


	/**
	 * Arms the 5 s deadline, or disarms it by setting Long.MAX_VALUE, which the loop's `now >`
	 * test can never pass.
	 */
	public void setNecessityDefferedDisconnect(boolean necessary)
	{
		if (necessary)
		{
			defferedDisconnect();
		}
		else
		{
			isNeedDefferedDisconnect = false;
			defferedDisconnectTime = Long.MAX_VALUE;
		}
	}


	/**
	 * Marks the stop as external, so a start() that is waiting for the old thread returns instead
	 * of launching a new one.
	 */
	public void stop(boolean needNotification)
	{
		App.addLog(TAG_LOG + "stop() start()");
		wasOuterStop = true;
		App.addLog(TAG_LOG+"stop() call innerStop()");
		innerStop(needNotification);
	}


	/**
	 * Clearing isServerConnectionActive ends the loop after its current pass. Clearing isWorking
	 * and controller makes the next getInstance build a new controller.
	 */
	private void innerStop(boolean needNotification)
	{
		App.addLog(TAG_LOG + "innerStop()start, needNotification = " + needNotification);
		isWorking = false;
		controller = null;
		isServerConnectionActive = false;
		App.addLog(TAG_LOG+"innerStop() call disconnectFromServer()");
		disconnectFromServer(needNotification);
		App.addLog(TAG_LOG + "innerStop()" + "finish");
	}


	/**
	 * Tasks with code 67 or 68 first replace the queue, dropping everything pending. Codes 68, 69,
	 * 70, 73 and 75 are skipped only when the same code is already at the head. Example: with a
	 * queue of [70, 75], adding 75 appends it, but adding 70 is skipped.
	 */
	public void addTask(NetworkTask task)
	{
		if(tasksForServer !=null && task!=null)
			App.addLog(TAG_LOG + "addTask() start - tasksForServer.size=" + tasksForServer.size() + ", task = " +String.format("%02X ",task.getCommandCode()));

		if(tasksForServer ==null||task.getCommandCode()==68||task.getCommandCode()==67)
			tasksForServer = new CopyOnWriteArrayList<NetworkTask>();

        //  Задача, допускающая одну копию, не добавляется, если такая же стоит первой в очереди
        boolean addingTask = true;
        byte commandCode = task.getCommandCode();
        synchronized(tasksForServer)
        {
            if (isTaskSingleCopyOnly(commandCode))
            {
                Iterator<NetworkTask> iterator = tasksForServer.iterator();
                if (iterator.hasNext() && iterator.next().getCommandCode() == commandCode)
                {
                    addingTask = false;
                }
            }
            if (addingTask)
            {
                tasksForServer.add(task);
            }
        }
	}

	/**
	 * Removes the task by equality. The current task is cleared when the command codes match, even
	 * if it is a different object.
	 */
	public void tryRemoveTask(NetworkTask task)
	{
		tasksForServer.remove(task);
		if(currentTaskForServer != null)
		{
			if(task != null)
			{
				if(task.getCommandCode() == currentTaskForServer.getCommandCode())
				{
					currentTaskForServer = null;
					waitingResponse = false;
				}
			}
		}
	}


	public void setSecretKey(SecretKey secretKey)
	{
		this.secretKey = secretKey;
	}


	public boolean isConnectToServer()
	{
		return isServerConnection;
	}


	public long getAttemptConnectionCount()
	{
		return attemptConnectToServer;
	}

	public static boolean isConnectionThreadWorking()
	{
		return isConnectionThreadWorking;
	}


	/**
	 * The checking thread notices this only at its next loop test, after up to 20 s of sleep
	 * unless wakeUp interrupts it.
	 */
	public static void stopInternetCheckingThread()
	{
		isInternetCheckingThreadActive = false;
	}

	/**
	 * Starts a daemon thread that notifies about the missing connection every 20 s until an
	 * allowed one appears or it is told to stop. It then reports the state to dataFacade; WiFi
	 * wins when both WiFi and GPRS are available.
	 */
	private void startInternetChecking()
	{
		App.addLog(TAG_LOG + "startInternetChecking() isInternetCheckingThreadActive = " + isInternetCheckingThreadActive );
		if (isInternetCheckingThreadActive )
		{
			return;
		}

		inetCheckingThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				isInternetCheckingThreadActive  = true;
				App.addLog(TAG_LOG+"startInternetChecking() run");
				while (isInternetCheckingThreadActive && !NetworkManager.isAllowedInternetConnectionAvailable(context))
				{
					MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifNoAllowedInternetConnection));
					App.addLog(TAG_LOG+"startInternetChecking() in while isInternetCheckingThreadActive = " + isInternetCheckingThreadActive + " isAllowedInternetConnectionAvailable = " + NetworkManager.isAllowedInternetConnectionAvailable(context));
					try
					{
						Thread.sleep(INTERNET_CHECKING_THREAD_TIMEOUT);
					}
					catch (InterruptedException ie)
					{
						ie.printStackTrace();
					}
				}

				App.addLog(TAG_LOG+"startInternetChecking() after while isInternetCheckingThreadActive = " + isInternetCheckingThreadActive);
				String state = NetState.Disabled.toString();
				if (NetworkManager.isGPRSAvailable(context))
				{
					state = NetState.GPRS.toString();
				}
				if (NetworkManager.isWiFiAvailable(context))
				{
					 state = NetState.WiFi.toString();
				}
				App.addLog(TAG_LOG+"startInternetChecking() call dataFacade.onInetConnStatusReceived with status = " + state);
				dataFacade.onInetConnStatusReceived(state);

				isInternetCheckingThreadActive  = false;
			}
		});
		inetCheckingThread.setDaemon(true);
		inetCheckingThread.start();
	}

	/**
	 * Writes a code 75 packet with the gate id, system version and gateState (for example
	 * GATE_STATE_CONTROL, 0x02) straight to the socket from a daemon thread. It bypasses
	 * tasksForServer, so the write can land between the loop's own writes. A missing configuration
	 * or stream ends in a connection-failed notification.
	 */
	public void sendCommandGateState(final int gateState)
	{
		App.addLog(TAG_LOG+"sendCommandGateState() gateState = " + gateState);

		try
		{
			final MSGPacket mobile_msg = new MSGPacket_v1();
			mobile_msg.setCommandCode((byte) 75);

			final byte[] gate_id = DataFacade.config.getSystem().getGateID();
			final int gate_system_version = DataFacade.config.getSystem().getSystemVersion();

			mobile_msg.setParameters(new Object[] {gate_id, new Integer(gate_system_version), new Integer(gateState)});
			DaemonThread dt = new DaemonThread(new Runnable()
			{
				public void run()
				{
					try
					{
						serverOS.write(mobile_msg.makePacket(DataFacade.security.server_session_key));
						serverOS.flush();
						App.printDebugLogToConsole(TAG,"sendCommandGateState() success");
					}
					catch(IOException e)
					{
						MivoLinNotificationManager.getInstance(context).connectionFailed();
						App.addLog(TAG_LOG+"sendCommandGateState() IOException = " + e);
					}
					catch(NullPointerException e)
					{
						MivoLinNotificationManager.getInstance(context).connectionFailed();
						App.addLog(TAG_LOG+"sendCommandGateState() NullPointerException = " + e);
					}
				}
			});
			dt.start();
		}
		catch(NullPointerException e)
		{
			MivoLinNotificationManager.getInstance(context).connectionFailed();
			App.addLog(TAG_LOG+"sendCommandGateState() NullPointerException = " + e);
		}
	}

	/**
	 * Interrupting cuts the threads' sleeps short. The connection loop swallows the interrupt at
	 * its 10 ms or 15 s sleep, so it runs its next pass sooner.
	 */
	public static void wakeUp()
	{
		if (serverConnectionThread != null && serverConnectionThread.isAlive())
		{
			serverConnectionThread.interrupt();
		}

		if (inetCheckingThread != null && inetCheckingThread.isAlive())
		{
			inetCheckingThread.interrupt();
		}
	}

	public static void setIsConnectionThreadWorking(boolean isConnectionThreadWorking)
	{
		App.printDebugLogToConsole(TAG,"setIsConnectionThreadWorking() set isConnectionThreadWorking = " + isConnectionThreadWorking);
		NetworkController.isConnectionThreadWorking = isConnectionThreadWorking;
	}

	/**
	 * Example: b = (byte)0x80 = -128, and -128 >> 7 = -1, then -1 & 1 = 1. For b = 0x40, 64 >> 7 =
	 * 0, so the result is 0.
	 */
	public static int getBit(int pos, byte b)
	{
		return (b >> pos) & 1;
	}

	private boolean isServerCommand(byte commandCode)
	{
		boolean result = false;

		if((commandCode==76)||
				(commandCode==64)||
				(commandCode==82))
			result = true;

		return result;
	}

    /**
     * Codes for which addTask skips a new copy when the same code is already at the head of the
     * queue.
     */
    private boolean isTaskSingleCopyOnly(int task)
    {
        if (task == 68
                || task == 69
                || task == 70
                || task == 73
                || task == 75)
        {
            return true;
        }

        return false;
    }



	/**
	 * Each pass of the loop does one of three things: reconnect once the disconnect wait has
	 * elapsed, time out the current task and check the link, or perform one outgoing write.
	 */
	private class ServerConnectionThread extends Thread implements Runnable
	{
		public ServerConnectionThread()
		{
			this.setDaemon(true);
		}

		public void run()
		{
			App.addLog(TAG_LOG + "ServerConnectionThread() hash = " + hashCode() + " start");
			  App.printDebugLogToConsole(TAG,""
						+ "ServerConnectionThread() 1 hash = " + hashCode()
						+ ", isConnectionThreadWorking = " + isConnectionThreadWorking
						+ ", isConnectToServer() = " + isConnectToServer());
			// A second thread started while another runs, or while a connection exists, returns at
			// once without touching state.
			if(!isConnectionThreadWorking && !isConnectToServer())
			{
				App.printDebugLogToConsole(TAG,"ServerConnectionThread() hash = "+hashCode()+" set isConnectionThreadWorking = true");
				isConnectionThreadWorking = true;
				dataFacade.setIsServerThreadRun(true);
				answersForServerCommand  = new ArrayList<AnswerForServerCommand>();
				attemptConnectToServer = 0;
				currentTaskForServer  =  null;
				waitingResponse = false;
				lastServerDataTime = System.currentTimeMillis();
				startConnectionTime = System.currentTimeMillis();



				while(isServerConnectionActive )
				{
					// With no allowed internet, a helper thread notifies, disconnects and starts
					// internet checking, and the loop ends because the active flag is cleared.
					if (!NetworkManager.isAllowedInternetConnectionAvailable(context))
					{
						App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" no allowed internet connection, call unpremeditatedDisconnect() and startInternetChecking()");
						userMessage = context.getResources().getString(R.string.notifNoAllowedInternetConnection);
						Thread netNotificationThread = new Thread(new Runnable()
						{
							public void run()
							{
								MivoLinNotificationManager.getInstance(context).connectionToServerFailed(userMessage);
								unpremeditatedDisconnect();

								startInternetChecking();
							}
						});
						netNotificationThread.setDaemon(true);
						netNotificationThread.start();
						isServerConnectionActive = false;

					}
					else
					{
						long now = System.currentTimeMillis();
						long disconnectTimeout = SERVER_DISCONNECT_TIMEOUT;

						// Once the deferred deadline passes, the controller stops itself unless
						// the user asked for the server connection, in which case the deadline is
						// ignored.
						if (now > defferedDisconnectTime)
						{
							if (!isUserSetServerConnection)
							{
								App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" now>defferedDisconnectTime call stop()");
								if (controller != null)
								{
									controller.stop(true);
								}

								break;
							}
						}
						if(isOuterDisconnectCommand &&
								!waitingResponse &&
								currentTaskForServer == null &&
								certificateExceptionsCount==0)
						{

							App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" isOuterDisconnectCommand call unpremeditatedDisconnect()");
							unpremeditatedDisconnect();
						}

						// The server-given value is in seconds; for example, 30 gives 30,000 ms.
						if (serverDisconnectTimeoutFromServer > 0)
						{
							disconnectTimeout = 1000 * serverDisconnectTimeoutFromServer;
						}

						// Reconnects only when disconnected and the wait since the last
						// unpremeditated disconnect has passed. Example: a disconnect at 50,000
						// with the default 1000 ms lets this run once now passes 51,000.
						if(!isServerConnection &&
								unpremeditatedDisconnectTime + disconnectTimeout < now
								)
						{
							serverDisconnectTimeoutFromServer = -1;
							try
							{
								App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" call connectToServer() root =" + root);
								attemptConnectToServer++;
								if(!isConnectToServer())
								{

									connectToServer(root);
								}
								if (isUserSetServerConnection && wasUnpremeditatedDisconnect)
								{
									dataFacade.needConnectToGateByServerOneMoreTime();
								}
								if (isServerConnection)
								{
									wasUnpremeditatedDisconnect = false;
								}
							}
							catch(CertificateException e)
							{
								certificateExceptionsCount++;
								App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" CertificateException="+e);
								if(certificateExceptionsCount<=1)
								{
									App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" certificate failed");
									currentTaskForServer = null;
									waitingResponse = false;
									tasksForServer = null;
									tasksForServer  =  new CopyOnWriteArrayList<NetworkTask>();
									break;
								}
								else
								{
									App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" certificate update feiled");
									MivoLinNotificationManager.getInstance(context).connectionToServerFailed(context.getResources().getString(R.string.notifConnectToGateByServerFailed));
									tasksForServer=null;
									isServerConnectionActive = false;
								}
							}
							catch(InvalidSubjectDNNameException e)
							{
								dataFacade.showHackerAttack();
								App.printDebugLogToConsole(TAG,"ServerConnectionThread() hash = "+hashCode()+" InvalidSubjectDNNameException set isConnectionThreadWorking = false");
								isConnectionThreadWorking = false;
								return;
							}
							if(isServerConnection)
							{
								startConnectionTime = System.currentTimeMillis();
								lastServerDataTime = System.currentTimeMillis();

								if ((configuration != null) && isUserSetServerConnection && App.isConnectedToSystemByServer())
								{
									MivoLinNotificationManager.getInstance(context).connectToGateByServer(configuration.getSystem().getName());
								}

								currentTaskForServer=null;
								waitingResponse = false;
							}
						}
						else
						{
							// available() is reported as -1 when the stream is null or throws, and
							// the check below treats that as a lost link.
							if(isServerConnection)
							{
								int readdata = -1;
								try
								{
									if(serverIS != null)
									{
										readdata = serverIS.available();
									}
								}
								catch(IOException e)
								{
									App.printDebugLogToConsole(TAG+"NC_ConnectionThread", "readdata Exception = " + e);
									e.printStackTrace();
								}




								// A task still without a ready answer after its 10 s marker is
								// removed from the head, and sending resumes.
								if(currentTaskForServer!=null)
								{
									if(now > currentTaskForServer.getTimeMarker())
									{
										if(!currentTaskForServer.isReadyAnswerToOut())
										{
											if (tasksForServer != null)
											{
												synchronized (tasksForServer)
												{
													if (tasksForServer.size() > 0)
													{
														tasksForServer.remove(0);
													}
												}
											}
											currentTaskForServer = null;
											waitingResponse = false;
										}
									}
								}

								// An unreadable stream or 120 s without data disconnects. Any
								// available bytes are handled at once, and otherwise the loop may
								// write.
								if(readdata<0||now > lastServerDataTime+SERVER_COMMAND_TIMEOUT)
								{
									App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" readdata < 0 || SERVER_COMMAND_TIMEOUT - unpremeditatedDisconnect() readdata = "+readdata);
									unpremeditatedDisconnect();
								}
								else if(readdata>0)
								{
									lastServerDataTime = System.currentTimeMillis();
									if ((configuration != null) && isUserSetServerConnection && App.isConnectedToSystemByServer())
									{
										MivoLinNotificationManager.getInstance(context).connectToGateByServer(configuration.getSystem().getName());
									}
									try
									{
										// A RepeatSignal from the handlers clears the current task
										// and starts the 30 s send pause at this pass's time.
										handleServerData();
									}
									catch(RepeatSignal e)
									{
										App.addLog(TAG_LOG + "ServerConnectionThread() hash = " + hashCode() + " repeatSignal");
										currentTaskForServer = null;
										waitingResponse = false;
										repeatTime = now;
										e.printStackTrace();
									}
								}
								else
								{
									// Writes wait for 50 ms of quiet. Example: with the last data
									// at 1,000, a pass at 1,040 writes nothing, but one at 1,060
									// may.
									if(now > lastServerDataTime + SERVER_NEXT_PACKET_TIMEOUT)
									{
										if(!waitingResponse && now > startConnectionTime + SERVER_CONNECTION_TIMEOUT )
										{
											if(isServerConnection)
											{
												App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" !waitingResponse && SERVER_CONNECTION_TIMEOUT call unpremeditatedDisconnect()");
												unpremeditatedDisconnect();
											}
										}
										else
										{
											// A pending reply goes out before any task and is
											// removed even if the write failed.
											if(answersForServerCommand.size() > 0)
											{
												MSGPacket out_packet = new MSGPacket_v1();

												out_packet.setCommandCode(answersForServerCommand.get(0).getCommandCode());

												out_packet.setParameters(answersForServerCommand.get(0).getAnswer());

												App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" flush answer = " + Arrays.toString(answersForServerCommand.get(0).getAnswer())+" answerForServerCommandCode="+String.format("%02X ", answersForServerCommand.get(0).getCommandCode()));
												try
												{
													serverOS.write(out_packet.makePacket(DataFacade.security.server_session_key));
													serverOS.flush();
												}
												catch(IOException e)
												{
													App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" answerForServerCommand IOException = "+e);
												}
												synchronized(answersForServerCommand)
												{
													if(answersForServerCommand.size() > 0)
													{
														answersForServerCommand.remove(0);
													}
												}
											}
											else
											{
												if(!waitingResponse)
												{
													// The head task is sent only when none is current
													// and no RepeatSignal pause is running. Example: a
													// repeat at 100,000 blocks sends until after
													// 130,000; with repeatTime 0 the pause never blocks.
													if(tasksForServer != null && tasksForServer.size() > 0 && currentTaskForServer==null &&now > repeatTime + SERVER_REPEAT_SIGNAL_TIMEOUT)
													{
														repeatTime = 0;
														currentTaskForServer = tasksForServer.get(0);
														synchronized(currentTaskForServer)
														{
															currentTaskForServer.setTimeMarker(now + SERVER_TASK_EXECUTE_TIMEOUT);
															waitingResponse = currentTaskForServer.isNeedAnswer();
														}
														App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" add Task for Server - waitingResponse="+waitingResponse +" commandCode = "+String.format("%02X ", currentTaskForServer.getCommandCode()));
														MSGPacket out_packet = currentTaskForServer.getIn();

														try
														{
															App.printDebugLogToConsole(TAG,"ServerConnectionThread()  before serverOS.write(tmp.makePacket(DataFacade.security.server_session_key))");
															serverOS.write(out_packet.makePacket(DataFacade.security.server_session_key));
															App.printDebugLogToConsole(TAG,"ServerConnectionThread()  after serverOS.write(tmp.makePacket(DataFacade.security.server_session_key))");
															serverOS.flush();
															App.printDebugLogToConsole(TAG,"ServerConnectionThread()  after serverOS.flush()");
															// After the packet with code 67 is written, the
															// session key switches to secretKey, and every later
															// packet is encrypted with it.
															if (currentTaskForServer.getCommandCode() == 67)
															{
																DataFacade.security.setSessionKey(true, secretKey);
															}

														}
														catch(Exception e)
														{
															App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" IOException = "+e+" call unpremeditatedDisconnect()");
															unpremeditatedDisconnect();
														}
													}
													if(currentTaskForServer!=null)
													App.printDebugLogToConsole(TAG,"ServerConnectionThread()  currentTaskForServer.isNeedAnswerToOut() = " + currentTaskForServer.isNeedAnswerToOut() + ", currentTaskForServer.isReadyAnswerToOut() = " + currentTaskForServer.isReadyAnswerToOut()+" time = "+(now > repeatTime + SERVER_REPEAT_SIGNAL_TIMEOUT));
													// Some tasks need a second packet. When the task
													// marks its answer ready, the packet from getIn is
													// written again, subject to the same 30 s repeat
													// pause.
													if( currentTaskForServer!=null&& currentTaskForServer.isNeedAnswerToOut() )
													{
														if(currentTaskForServer.isReadyAnswerToOut()&&now > repeatTime + SERVER_REPEAT_SIGNAL_TIMEOUT)
														{
															synchronized(currentTaskForServer)
															{
																currentTaskForServer.setReadyAnswerToOut(false);

																waitingResponse = currentTaskForServer.isNeedAnswer();
																App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" add AnswerToOut - waitingResponse="+waitingResponse);

																MSGPacket out_packet = currentTaskForServer
																		.getIn();

																try
																{
																	serverOS.write(out_packet.makePacket(DataFacade.security.server_session_key));
																	serverOS.flush();
																}
																catch(IOException e)
																{
																	App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" AnswerToOut IOException = "+e+" call unpremeditatedDisconnect()");
																	unpremeditatedDisconnect();
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
						// Without internet a pass sleeps 15 s; otherwise it sleeps 10 ms, plus the
						// 50 ms below, so roughly 60 ms per pass.
						try
						{
							if (!NetworkManager.isAllowedInternetConnectionAvailable(context))
							{
								Thread.sleep(SERVER_INTERNET_ABSENT_RECONNECT_TIMEOUT);
							}
							else
							{
								Thread.sleep(THREAD_SLEEP_TIMEOUT);
							}
						}
						catch (InterruptedException e)
						{

						}
					}
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				// After the loop ends, a remaining connection is closed, the thread flag is
				// cleared so start() can proceed, and the queue is emptied.
				if(isServerConnection)
				{
					App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" after while if (isServerConnection) call  disconnectFromServer()");
					disconnectFromServer(false);
				}
				isConnectionThreadWorking = false;
				App.addLog(TAG_LOG+"ServerConnectionThread() hash = "+hashCode()+" after while stop, set isConnectionThreadWorking = false");
				dataFacade.setIsServerThreadRun(false);
				tasksForServer =  new CopyOnWriteArrayList<NetworkTask>();
				App.addLog(TAG_LOG+"ServerConnectionThread()  all task have been removed");
				// Any certificate failure during this thread's life marks the certificate invalid
				// and asks dataFacade to run its certificate task with the current configuration.
				if(certificateExceptionsCount>0)
				{
					App.addLog(TAG_LOG+"NC_ConnectionThread" + hashCode() + " call  dataFacade.tryCertTask(true)");
					App.setIsCertificateValid(false);
					isConnectingToServerRunning = false;
					dataFacade.tryCertTask(true, configuration);
				}
			}
		}
	}
	/**
	 * Pairs a command code with its parameter array. The loop turns each pair into one packet and
	 * writes it before any queued task.
	 */
	private class AnswerForServerCommand
	{
		private byte commandCode;
		private Object[] answer;

		public AnswerForServerCommand(byte commandCode, Object[] answer)
		{
			this.commandCode = commandCode;
			this.answer   = answer;
		}

		public byte getCommandCode()
		{
			return commandCode;
		}

		public Object[] getAnswer()
		{
			return answer;
		}
	}
}
