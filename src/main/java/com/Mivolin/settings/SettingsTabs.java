package com.Mivolin.settings;

/**
 * Constant names serve as preference keys in SettingsManager, so renaming one loses the value
 * stored under the old name.
 */
public enum SettingsTabs {
	DirectoryPath,
	Language,
	LoginState,
	//Boolean determining whether to use only default systems when identifying the user
	//If false, the user will be offered to select a home system among the available systems
	UseDefaultSystem,
	DefaultSystem,
	UseGprsNetwork,
	//Boolean determining whether to use the geolocation of the communicator
	UseGeolocation, 
	//Boolean determining whether to define the geolocation from the mobile network
	UseNetworkForLocation, 
	//Boolean determining the geolocation by GPS
	UseGPSForLocation, 
	//Response timeout of the server
	ServerTimeout, 
	//Boolean determining whether to connect to the gate automatically
	AutomaticConnectToGate,
	Vibration, 
	ActivationState,
	Delogin,
	//Logout timeout
	DeloginTimeout,
	/**
	 * SettingsManager has no case for Deactivation, so it is neither read nor written there.
	 */
	Deactivation,
	//receive a backup copy of SMS and email notifications
	GetCopiesOfSmsAndEmailNotifications, 
	StaticIPAddresGate, 
	//Timeout for updating the system
	UpdateSystemTimeout,
	//Timeout for response by GPS
	GPSTimeout,
	//File path, read back as Base64-decoded bytes
	FilePath,
	//Set of push-channels whose notifications will be received by the communicator
	SelectPushChannels,		
	/**
	 * The lowercase initial is part of the stored key, so keep the spelling.
	 */
	useDefaultConnection,
	UseGateConnection,
	UseServerConnection,
	LastAutoDefinedGateIP,
	SSID,
	GateIP,
	/** Если использование шлюза задано пользователем вручную */
	UseGateConnectionManuallyByUser,
	/** Если использование сервера задано пользователем вручную */
	UseServerConnectionManuallyByUser,
	
	/** Is notification allowed */
	ReceiveNotifications,
	/** Is any notifications allowed */
	ShowAlarm,
	/** Alarm word */
	AlarmTag,
	/** SoundSilentMode indicator */
	AlarmSoundSilentMode,
	/** Whether to use the first variant when entering a voice mark */
	firstVariantAtInputVoiceMark,
	/** Whether to use the first variant when handling a voice command */
	firstVariantAtHandlingByVoiceCommand,
	
	speakAloudNotifications
}
