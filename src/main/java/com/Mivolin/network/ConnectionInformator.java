/*
 * Holds one shared registry of per-partner connection flags and reads the settings that decide
 * whether a configuration may use server or gate connections. The static checks read Boolean
 * settings for the configuration's system and fall back to false on any failure, and
 * getConnTypeForConfig folds them into one ConnectionTypes string. The instance methods, reached
 * through getInstance, find a Connection by partner UID or name and read or set its flags, adding
 * a new all-false entry when none matches.
 */
package com.Mivolin.network;

import com.Mivolin.App;
import com.Mivolin.ConnectionTypes;
import com.Mivolin.model.data.configs.Configuration;
import com.Mivolin.settings.SettingsManager;
import com.Mivolin.settings.SettingsTabs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ConnectionInformator {

    /**
     * Created by getInstance on first use, then shared by all callers.
     */
    private static ConnectionInformator connectionInformator = null;

    private final static String TAG_LOG = "Connector ";

    /**
     * Connection does not override equals or hashCode, so entries are compared by identity and two
     * entries for one partner are never merged.
     */
    private Set<Connection> connections = new HashSet<>();

    private ConnectionInformator() {

    }

    /**
     * True if the automatic or the user-chosen server setting is true; the second is read only
     * when the first is false. A null configuration gives false, and so does any exception, such
     * as a setting that is null or not a Boolean when unboxed, after a log entry.
     */
    public static boolean canConnectToConfigByServer(Configuration configuration) {

        if(configuration == null) {
            return false;
        }

        try {
            boolean canConnectToConfig = (boolean) new SettingsManager(App.getContext(), configuration.getSystem()).getSettings(SettingsTabs.UseServerConnection);
            return canConnectToConfig || (boolean) new SettingsManager(App.getContext(), configuration.getSystem()).getSettings(SettingsTabs.UseServerConnectionManuallyByUser);
        } catch (Exception exc) {
            App.addLog(TAG_LOG + "canConnectToConfigByServer() Exception = " + exc);
        }

        return false;

    }

    /**
     * Same rule as the server check, applied to the two gate settings.
     */
    public static boolean canConnectToConfigByGate(Configuration configuration) {

        if(configuration == null) {
            return false;
        }

        try {
            boolean canConnectToConfig = (boolean) new SettingsManager(App.getContext(), configuration.getSystem()).getSettings(SettingsTabs.UseGateConnection);
            return canConnectToConfig || (boolean) new SettingsManager(App.getContext(), configuration.getSystem()).getSettings(SettingsTabs.UseGateConnectionManuallyByUser);
        } catch (Exception exc) {
            App.addLog(TAG_LOG + "canConnectToConfigByGate() Exception = " + exc);
        }

        return false;

    }

    /**
     * Gate takes precedence: both allowed gives Gate's string, only server gives Server's, and
     * neither, including a null configuration, gives NoConn's. Each check rereads the settings, so
     * one call builds several SettingsManager objects.
     */
    public static String getConnTypeForConfig(Configuration configuration) {

        String connType = canConnectToConfigByServer(configuration) ? ConnectionTypes.Server.toString() : "";
        connType = canConnectToConfigByGate(configuration) ? ConnectionTypes.Gate.toString() : connType;
        connType = !canConnectToConfigByGate(configuration) && !canConnectToConfigByServer(configuration)? ConnectionTypes.NoConn.toString() : connType;

        return connType;

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller sees one connections set.
     */
    public static ConnectionInformator getInstance() {
        if(connectionInformator == null)
            connectionInformator = new ConnectionInformator();
        return connectionInformator;
    }

    /**
     * Only lookup that adds nothing: it returns an empty string when no partner matches.
     * Arrays.equals compares contents, so any array with the same bytes matches.
     */
    public String getConnectionPartnerNameByUID(byte[] connectionUID) {

        for(Connection conn : connections) {
            if(Arrays.equals(connectionUID, conn.getConnectionPartnerUID())) {
                return conn.getConnectionPartnerName();
            }
        }

        return "";

    }

    /**
     * This and every following setter and query go through the UID lookup, so an unknown UID is
     * first registered as a partner named "-" and a query on it returns false.
     */
    public void setNeedConnectLocally(byte[] connectionUID, boolean needConnect) {
        getConnectionByConnectionPartnerUID(connectionUID).setNeedConnectLocally(needConnect);
    }

    public void setNeedConnectByServer(byte[] connectionUID, boolean needConnect) {
        getConnectionByConnectionPartnerUID(connectionUID).setNeedConnectByServer(needConnect);
    }

    public void setConnectingLocally(byte[] connectionUID, boolean isConnecting) {
        getConnectionByConnectionPartnerUID(connectionUID).setConnectingLocally(isConnecting);
    }

    public void setConnectingByServer(byte[] connectionUID, boolean isConnecting) {
        getConnectionByConnectionPartnerUID(connectionUID).setConnectingByServer(isConnecting);
    }

    public void setConnectedLocally(byte[] connectionUID, boolean isConnected) {
        getConnectionByConnectionPartnerUID(connectionUID).setConnectedLocally(isConnected);
    }

    public void setConnectedByServer(byte[] connectionUID, boolean isConnected) {
        getConnectionByConnectionPartnerUID(connectionUID).setConnectedByServer(isConnected);
    }

    public boolean isConnectingOrConnected(byte[] connectionUID) {
        return getConnectionByConnectionPartnerUID(connectionUID).isConnectingOrConnected();
    }

    public boolean isNeedConnect(byte[] connectionUID) {
        return getConnectionByConnectionPartnerUID(connectionUID).isNeedConnect();
    }

    public boolean isNeedConnectLocally(byte[] connectionUID) {
        return getConnectionByConnectionPartnerUID(connectionUID).isNeedConnectLocally();
    }

    /**
     * A name miss registers the name with an empty UID, which later UID lookups will not match.
     */
    public boolean isNeedConnectLocally(String connectionName) {
        return getConnectionByConnectionPartnerName(connectionName).isNeedConnectLocally();
    }

    public boolean isNeedConnectByServer(byte[] connectionUID) {
        return getConnectionByConnectionPartnerUID(connectionUID).isNeedConnectByServer();
    }

    /**
     * Linear scan by byte content; on a miss it creates and stores a new entry, so callers never
     * receive null.
     */
    private Connection getConnectionByConnectionPartnerUID(byte[] connectionUID) {

        for(Connection conn : connections) {
            if(Arrays.equals(conn.getConnectionPartnerUID(), connectionUID)) {
                return conn;
            }
        }

        return createConnection(connectionUID, "-");

    }

    private Connection getConnectionByConnectionPartnerName(String connectionName) {

        for(Connection conn : connections) {
            if(conn.getConnectionPartnerName().equals(connectionName)) {
                return conn;
            }
        }

        return createConnection(new byte[]{}, connectionName);

    }

    /**
     * Sole place entries are added; nothing removes them, so the set grows with each distinct
     * partner looked up.
     */
    private Connection createConnection(byte[] connectionUID, String connectionName) {
        Connection newConn = new Connection(connectionUID, connectionName);
        connections.add(newConn);
        return newConn;
    }

    /**
     * Per-partner state with separate need, connecting and connected flags for the local path and
     * the server path, all false at creation; the combined queries OR local with server.
     */
    private class Connection {

        private boolean needConnectLocally = false;
        private boolean needConnectByServer = false;

        private boolean connectedLocally = false;
        private boolean connectingLocally = false;

        private boolean connectedByServer = false;
        private boolean connectingByServer = false;

        private byte[] connectionPartnerUID;
        private String connectionPartnerName;

        public Connection(byte[] connectionPartnerUID, String connectionPartnerName) {
            // Copies the UID so later changes to the caller's array cannot affect matching; a null
            // UID throws NullPointerException here.
            this.connectionPartnerUID = Arrays.copyOf(connectionPartnerUID, connectionPartnerUID.length);
            this.connectionPartnerName = connectionPartnerName;
        }

        public boolean isConnectingOrConnected() {
            return isConnecting() || isConnected();
        }

        public boolean isConnected() {
            return isConnectedLocally() || isConnectedByServer();
        }

        public boolean isConnecting() {
            return isConnectingLocally() || isConnectingByServer();
        }

        /**
         * Returns the stored array itself, not a copy.
         */
        public byte[] getConnectionPartnerUID() {
            return connectionPartnerUID;
        }

        public boolean isConnectedLocally() {
            return connectedLocally;
        }

        public void setConnectedLocally(boolean connectedLocally) {
            this.connectedLocally = connectedLocally;
        }

        public boolean isConnectingLocally() {
            return connectingLocally;
        }

        public void setConnectingLocally(boolean connectingLocally) {
            this.connectingLocally = connectingLocally;
        }

        public boolean isConnectedByServer() {
            return connectedByServer;
        }

        public void setConnectedByServer(boolean connectedByServer) {
            this.connectedByServer = connectedByServer;
        }

        public boolean isConnectingByServer() {
            return connectingByServer;
        }

        public void setConnectingByServer(boolean connectingByServer) {
            this.connectingByServer = connectingByServer;
        }

        public boolean isNeedConnect() {
            return isNeedConnectLocally() || isNeedConnectByServer();
        }

        public boolean isNeedConnectByServer() {
            return needConnectByServer;
        }

        public void setNeedConnectByServer(boolean needConnectByServer) {
            this.needConnectByServer = needConnectByServer;
        }

        public boolean isNeedConnectLocally() {
            return needConnectLocally;
        }

        public void setNeedConnectLocally(boolean needConnectLocally) {
            this.needConnectLocally = needConnectLocally;
        }

        public String getConnectionPartnerName() {
            return connectionPartnerName;
        }

        public void setConnectionPartnerName(String partnerName) {
            this.connectionPartnerName = partnerName;
        }

    }

}
