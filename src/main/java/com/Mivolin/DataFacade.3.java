package com.Mivolin;
import android.app.Service;
import android.content.Context;
import com.Mivolin.authorization.AuthorizationManager;
import com.Mivolin.components.DaemonThread;
import com.Mivolin.configuration.ConfigHelper;
import com.Mivolin.database.DBManager;
import com.Mivolin.gui.R;
import com.Mivolin.model.authorization.User;
import com.Mivolin.model.data.ClientInterface;
import com.Mivolin.model.data.DataAbstractClass;
import com.Mivolin.model.data.ExceptionMessages;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.network.control.NetworkManager;
import com.Mivolin.network.control.online.tasks.SystemTariffInfoTask;
import com.Mivolin.network.control.server.NetworkController;
import com.Mivolin.network.control.server.tasks.ActivationTask;
import com.Mivolin.network.control.server.tasks.CertificationTask;
import com.Mivolin.network.control.server.tasks.ConfigurationFailed;
import com.Mivolin.network.control.server.tasks.UserDataTask;
import com.Mivolin.network.exception.ActivationStateException;
import com.Mivolin.network.exception.InvalidSubjectDNNameException;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.permissions.PermissionsHelper;
import com.Mivolin.permissions.SystemTariff;
import com.Mivolin.security.Security;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;
import com.Mivolin.settings.listeners.DataSettingsListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

/**
 * This service runs the server exchanges for its client: tariffs, activation, certification, login
 * and configurations. The context, client, config, facade and db fields are static and shared by
 * every instance and thread.
 */
public class DataFacade extends Service implements DataAbstractClass, DataSettingsListener {
	private static Context context; //ссылка на контекст
	private static ClientInterface client; // ссылка на клиента сервиса
	public static Configuration config; // конфигурация сервиса
	private static DataFacade facade; // ссылка на фасад
	private static boolean systemTariffInfoTaskFailed; // true, если обращение к серверу за тарифом вызвало ошибку
	private Thread isLoginThread; // демон, в котором сервис проверяет - залогинен ли пользователь
	private static DBManager db; // Менеджер бд
	private User userDataFromServer; // Данные пользователя с сервера
	private boolean needToStop = false; // True, если демон требует остановки
	private static boolean needStopConnectionThread;

	/**
	 * Запрос у сервера тарифов всех систем из бд и сохранение полученных тарифов в бд
	 * @return - true, если тарифы всех систем были получены
	 */
	private boolean getTariffsOfAllSystemsFromServerAndSaveThemToDb() {
		App.printDebugLogToConsole("1m_DataFacade ", "getTariffsOfAllSystemsFromServerAndSaveThemToDb() ");
		SystemTariff tariff;
		ArrayList<Configuration> configurations = ConfigHelper.getConfigsFromDB();

		boolean isAllUptodate = true;
		// There is one sequential server request per stored configuration, and each can block for
		// 20 s or more. An empty list returns true.
		for (Configuration currConfiguration : configurations) {
			tariff = getSystemTariffFromServer(currConfiguration.getSystem().getGateID());

			if (tariff != null) updateTariffInDb(tariff);

			else {
				isAllUptodate = false;
			}
		}

		// This runs even when some tariffs failed, so permissions follow whatever the db holds.
		PermissionsHelper.updateTariffsFromDB();

		return isAllUptodate;
	}

	private SystemTariff getSystemTariffFromServer(byte[] gateId) {
		App.addLog("DataFacade getSystemTariffFromServer() ");
		// This flag is reset on every call. It is set only when the task ends with no result. It
		// stays false on a configuration or activation failure and when no connection was made.
		systemTariffInfoTaskFailed = false;

		SystemTariff result = null;
		final SystemTariffInfoTask tarifInfoTask = new SystemTariffInfoTask(gateId);
		NetworkController controller = null;

		try {
			controller = NetworkController.getInstance(context, facade);
		}
		catch (InvalidSubjectDNNameException ignored) {
			ignored.printStackTrace();

			needStopConnectionThread = true;
			showHackerAttack();
		}

		if (controller != null) {
			controller.setRoot(false);
			controller.setNecessityDefferedDisconnect(false);
			controller.setConfiguration(config);
			client.setConfig(config.getSystem().getName());
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() isConnectToServer() = " +
					controller.isConnectToServer() + ", isConnectionThreadWorking() = " + NetworkController.isConnectionThreadWorking());

			// The controller is started only if it is neither connected nor already running its
			// connection thread. This avoids a second start.
			if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
				App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() call controller.start()");
				controller.start();
			}

			long startTime = System.currentTimeMillis();
			needStopConnectionThread = false;
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() before while waiting connection");
			// The wait is at most 20000 ms, polling every 10 ms. needStopConnectionThread is
			// static, so another thread setting it ends the wait early.
			while (!controller.isConnectToServer() && startTime + 20000 > System.currentTimeMillis() && !needStopConnectionThread) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}
			}
			App.printDebugLogToConsole("1m_DataFacade ", "getSystemTariffFromServer() after while waiting connection, isConnectToServer() = " +
					controller.isConnectToServer() );

			if (controller.isConnectToServer()) {
				StringBuilder sb = new StringBuilder();
				controller.addTask(tarifInfoTask);
				App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
						"SystemTarifInfoTask" + " was added");

				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}

				boolean activationState = true;
				needStopConnectionThread = false;
				// Polling runs every 500 ms until there is a result, the task is no longer live,
				// or the stop flag is set. ConfigurationFailed and ActivationStateException end
				// the call with null.
				while (result == null && controller.isTaskLive(tarifInfoTask) && !needStopConnectionThread) {
					try {
						Thread.sleep(500);
					}
					catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}

					try {
						result = tarifInfoTask.getResult();
					}
					catch (ConfigurationFailed configurationFailed) {
						sb.append("system  = "+ config.getSystem().getName() + ", ver = " + config.getSystem().getSystemVersion());
						App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
								"configurationFailed " + sb.toString());
						configurationFailed.printStackTrace();
						return null;
					}
					catch (ActivationStateException ignored) {
						needStopConnectionThread = true;

						App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
								"this device isn't activated");

						onActivationStateFailed();
						ignored.printStackTrace();
						return null;
					}
				}
				sb.setLength(0);
				sb.append("result = " + result + ' ');
				sb.append("tarifTaskLive = " + controller.isTaskLive(tarifInfoTask) + ' ');
				sb.append("activationState = " + activationState);
				App.addLog("DataFacade getSystemTariffFromServer() connectThread getSystemTariffFromServer() " +
						sb.toString());

				if (result == null)	systemTariffInfoTaskFailed = true;
				return result;
			}
			else {
				App.addLog("DataFacade getSystemTariffFromServer() no connection after 20sec, call controller.stop()");
				// With no connection after 20 s the controller is stopped and null is returned.
				controller.stop(false);
			}
		}

		return result;
	}

	private void updateTariffInDb(SystemTariff tariff) {
		DBManager db = new DBManager(context);
		db.updateTariff(tariff);
	}

	/**
	 * The connection is retried only while no path has asked the connection thread to stop.
	 */
	public void needConnectToGateByServerOneMoreTime() {
		if (!needStopConnectionThread) {
			App.addLog("DataFacade  needConnectToGateByServerOneMoreTime() call connectToGateByServer()");
			connectToGateByServer();
		}
	}

	
	@Override
	public void onActivation(String code) {
		final String codeP = code;
		// Activation runs on its own thread because the waits below can last a minute or never
		// end.
		DaemonThread activationThread = new DaemonThread(new Runnable() {
			@Override
			public void run() {
				final String code = codeP;
				String msg = "DataFacade onActivation()";
				App.addLog(msg);
				boolean isActivationTaskSuccess = false;

				if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
					msg = "DataFacade onActivation() Internet connection is absent";
					App.addLog(msg);
					return;
				}

				NetworkController controller = null;
				try {
					controller = NetworkController.getInstance(context, facade);
					// Any current connection is stopped first so that activation starts a new one.
					// Root mode is set just after start.
					controller.stop(false);
				}
				catch (InvalidSubjectDNNameException ignored) {
					ignored.printStackTrace();
					showHackerAttack();
				}

				App.printDebugLogToConsole("1m_DataFacade ", "onActivation() 0 call controller.start()");
				controller.start();
				controller.setRoot(true);

				long startTime = System.currentTimeMillis();
				// The wait is up to 60000 ms, polling every 100 ms.
				while (!controller.isConnectToServer() && startTime + 60000 > System.currentTimeMillis()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}
				if (!controller.isConnectToServer()) {
					MivoLinNotificationManager.showErrToast(context,
							context.getResources().getString(R.string.activationToastError));
					return;
				}

				SecretKey secretKey = null;
				try {
					secretKey = Security.generateSecretKey();
				} catch (IOException ignored) {
					ignored.printStackTrace();
				}
				// The same key goes to the controller and to the task. If generation throws, both
				// get null.
				controller.setSecretKey(secretKey);
				final ActivationTask activationTask = new ActivationTask(code, secretKey);
				controller.addTask(activationTask);
				msg = "DataFacade onActivation() ActivationTask was added";
				App.addLog(msg);

				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
					ignored.printStackTrace();
				}

				Boolean result = null;
				while (result == null && controller.isTaskLive(activationTask)) {
					result = activationTask.getResult();

					try {
						Thread.sleep(100);
					}
					catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}
				msg = "DataFacade onActivation() ActivationTask result=" + result;
				App.addLog(msg);

				// null means the task ended without an answer. false means activation was refused.
				if (result == null) {
					MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
							getResources().getString(R.string.notifActivationTaskFailed));
					client.stopDialog(false);
					controller.setIsOuterDisconnectCommand(true);
					return;
				}

				if (!result) {
					client.stopDialog(true);
					client.activateAnswer(ExceptionMessages.ResultFailed);
					return;
				}
				else isActivationTaskSuccess = true;

				// After a successful activation the server is given up to 10000 ms to drop the
				// connection. If it is still connected, the controller is restarted so
				// certification runs on a fresh connection.
				startTime = System.currentTimeMillis();
				while (controller.isConnectToServer() && startTime + 10000 > System.currentTimeMillis()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}

				if (controller.isConnectToServer()) {
					controller.stop(false);
					App.printDebugLogToConsole("1m_DataFacade ", "onActivation() call controller.start()");
					controller.start();
				}

				// This loop has no timeout. The thread keeps polling every 100 ms until the
				// controller reports a connection.
				while (!controller.isConnectToServer()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}
				}

				if (isActivationTaskSuccess) {
					final CertificationTask certificationTask = new CertificationTask();
					controller.addTask(certificationTask);
					msg = "DataFacade onActivation() CertificationTask was added";
					App.addLog(msg);

					try {
						Thread.sleep(100);
					} catch (InterruptedException ignored) {
						ignored.printStackTrace();
					}

					Boolean res = null;
					while (res == null && controller.isTaskLive(certificationTask)) {
						try {
							res = certificationTask.getResult();
						}
						catch (ActivationStateException ignored) {
							msg = "DataFacade onActivation() this device isn't activated";
							App.addLog(msg);

							onActivationStateFailed();
							ignored.printStackTrace();
							return;
						}

						try {
							Thread.sleep(10);
						}
						catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}


					msg = "DataFacade onActivation() CertificationTask result=" + res;
					App.addLog(msg);

					if (res == null) {
						MivoLinNotificationManager.getInstance(context).connectionToServerFailed(
								getResources().getString(R.string.notifCertificateTaskFailed));
						client.stopDialog(false);
						controller.setIsOuterDisconnectCommand(true);
					}
					else if (res) {
						controller.setIsOuterDisconnectCommand(true);
						controller.setRoot(false);

						// After a positive certification, the outer disconnect is requested and
						// root mode is switched off. This loop waits for the drop and the next one
						// waits for the reconnection, and neither has a timeout.
						while (controller.isConnectToServer()) {
							try {
								Thread.sleep(10);
							}
							catch (InterruptedException ignored) {
								ignored.printStackTrace();
							}
						}

						while (!controller.isConnectToServer()) {
							try {
								Thread.sleep(100);
							}
							catch (InterruptedException ignored) {
								ignored.printStackTrace();
							}
						}
						msg = "DataFacade onActivation() CertificationTask - переподключились!";
						App.addLog(msg);

						SettingsManager sManager = new SettingsManager(context);
						// The certification result is stored, then read back from settings to
						// choose the answer to the client.
						sManager.writeSettings(SettingsTabs.ActivationState, res);

						if ((boolean) new SettingsManager(context).getSettings(SettingsTabs.ActivationState)) {
							client.activateAnswer(ExceptionMessages.ResultOk);
							App.addLog("DataFacade onActivation() call startPeriodicalTaskSending");
							startPeriodicalTaskSending(0);
							removeVoiceDB();
						}
						else client.activateAnswer(ExceptionMessages.ResultFailed);

						client.stopDialog(true);
					}
				}
			}
		});

		activationThread.start();
	}

	@Override
	public void isLogin() {
		// The check runs on a daemon thread so the network waits do not block the caller.
		isLoginThread = new Thread( new Runnable() {
			@Override
			public void run() {
				App.addLog("DataFacade isLogin() ");
				
				// Offline, the client gets the stored LoginState and no configurations are
				// requested.
				if (!NetworkManager.isAllowedInternetConnectionAvailable(context)) {
					App.addLog("DataFacade isLogin() нет доступа к Интернет, данные пользователя (логин и пароль) не запрашивались");
					boolean loginState = (boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.LoginState);
					client.wasLogin(loginState, false);
					return;
				}

				userDataFromServer = null;
				// There are up to 3 attempts with a 5000 ms pause after each empty one, so at
				// least 10 s are spent in pauses before the third attempt.
				int attemptCount = 3;
				for (int i = 0; i < attemptCount && userDataFromServer == null; i++) {
					App.printDebugLogToConsole("1m_DataFacade ", "isLogin() call getUserDataFromServerByTask(), attempt = " + i);
					getUserDataFromServerByTask();
					if (userDataFromServer == null) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ignored) {
							ignored.printStackTrace();
						}
					}
				}
				App.addLog("DataFacade isLogin() UserDataTask result=" + (userDataFromServer != null));

				boolean doClientAlreadyLogin = false;
				// isLoginSuccess stays true when no user data arrived. In that case wasLogin is
				// not called and only the configurations are requested.
				boolean isLoginSuccess = true;

				// Any failure reading the stored state leaves doClientAlreadyLogin false.
				try {
					doClientAlreadyLogin = (boolean) new SettingsManager(getApplicationContext()).getSettings(SettingsTabs.LoginState);
				}
				catch (Exception ignored) {}

				if (userDataFromServer != null) {
					AuthorizationManager auth = new AuthorizationManager(context);
					isLoginSuccess = auth.verifyUser(new User(userDataFromServer.getLogin(), userDataFromServer.getPassword(), false));
					auth.setUser(userDataFromServer);
					// A remembered login survives only if the server credentials verify against
					// the local user.
					doClientAlreadyLogin = doClientAlreadyLogin && isLoginSuccess;
				}
				
				App.printDebugLogToConsole("1m_DataFacade ", "isLogin() UserDataTask has been completed!");
				// The client hears about login here only on failed verification. The configuration
				// request runs in every case.
				if (!isLoginSuccess) client.wasLogin(doClientAlreadyLogin, true);
				getConfigurationsFromServer();
			}
		});
		isLoginThread.setDaemon(true);
		isLoginThread.start();
	}

	private void getUserDataFromServerByTask() {
		App.printDebugLogToConsole("1m_DataFacade ", "getUserDataFromServerByTask()");
		
		NetworkController controller = null;
		try {
			controller = NetworkController.getInstance(context, facade);
		}
		catch (InvalidSubjectDNNameException ignored) {
			ignored.printStackTrace();
			showHackerAttack();
		}
		controller.setRoot(false);

		if (!controller.isConnectToServer() && !NetworkController.isConnectionThreadWorking()) {
			App.printDebugLogToConsole("1m_DataFacade ", "getUserDataFromServerByTask() call controller.start()");
			controller.start();
		}

		// The result is cleared before the task is queued, so the loop below waits for this task's
		// answer only.
		userDataFromServer = null;

		final UserDataTask userDataTask = new UserDataTask();
		controller.addTask(userDataTask);
		App.addLog("DataFacade getUserDataFromServerByTask() UserDataTask was added");

		try {
			Thread.sleep(500);
		} catch (InterruptedException ignored) {
			ignored.printStackTrace();
		}

		// needToStop lets the daemon end the poll. An ActivationStateException clears the result
		// and ends the call.
		while (userDataFromServer == null && controller.isTaskLive(userDataTask) && !needToStop) {
			try {
				userDataFromServer = userDataTask.getResult();
			}
			catch (ActivationStateException ignored) {
				userDataFromServer = null;
				App.addLog("DataFacade getUserDataFromServerByTask() this device isn't activated");
				onActivationStateFailed();
				ignored.printStackTrace();
				return;
			}

			try {
				Thread.sleep(10);
			}
			catch (InterruptedException ignored) {
				ignored.printStackTrace();
			}
		}
	}

	@Override
	public void onLogin(String login, String password, boolean toRememberLogin) {
		App.addLog("DataFacade onLogin() ");
		if(security.checkLogin(login, password)) {
			try {
				client.setConfig("_systemName_config_to_null_");
				client.loginAnswer(ExceptionMessages.ResultOk, NetworkController.getInstance(context, facade).isConnectToServer());
				MivoLinNotificationManager.getInstance(context).disconnectedFromAllSystems();
			}
			catch (InvalidSubjectDNNameException ignored) {
				ignored.printStackTrace();
				showHackerAttack();
			}
			// LoginState is written only after a successful check. It stores whether the login
			// should be remembered.
			new SettingsManager(getApplicationContext()).writeSettings(SettingsTabs.LoginState, toRememberLogin);
		}
		else {
			try {
				client.loginAnswer(ExceptionMessages.ResultFailed, NetworkController.getInstance(context, facade).isConnectToServer());
			}
			catch (InvalidSubjectDNNameException ignored) {
				ignored.printStackTrace();
				showHackerAttack();
			}
		}
	}

	@Override
	public void getAllConfigs() {
		App.addLog("DataFacade getAllConfigs() db.getConfigurations().size() = " + db.getConfigurations().size());
		final ArrayList<Configuration> ret = db.getConfigurations();

		// This keeps the app's system list in step with the db. For example, known systems {A, B}
		// and configurations for {B, C} add C and remove A.
		Set<String> configSystemSet = new HashSet<>();
		Set<String> systemSet  = new HashSet<>();
		systemSet.addAll(App.getAllSystemsNames());

		for (Configuration currConfig : ret) {
			if (!systemSet.contains(currConfig.getSystem().getName())) App.addSystem(currConfig.getSystem().getName());
			configSystemSet.add(currConfig.getSystem().getName());
		}
		for (String currSystem : systemSet) {
			if (!configSystemSet.contains(currSystem)) App.removeSystem(currSystem);
		}

		// Exactly one configuration always selects the default system. The stored setting is read
		// only when there are zero or several configurations.
		boolean needToUseDefaultSystem = ret.size() == 1 || (boolean) new SettingsManager(context).getSettings(SettingsTabs.UseDefaultSystem);

		client.setAllConfigs(ret, needToUseDefaultSystem);
	}

}
