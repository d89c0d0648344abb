/*
 * A plain holder with two independent properties: nothing in the setters links the configuration
 * to the connection flag.
 */
package com.Mivolin.network.control.server.tasks;

import com.Mivolin.model.data.configs.Configuration;

/**
 * Answer of ConnectToGateByServerTask; the configuration is set only when connected.
 */
public class ConnectToGateByServerTaskResult {

    /**
     * Defaults to false, so a result whose flag was never set reads as not connected.
     */
    private boolean connection;
    /**
     * This is null on a new result, so check isConnection() before using it.
     */
    private Configuration configuration;

    public boolean isConnection() {
        return connection;
    }

    public void setConnection(boolean connection) {
        this.connection = connection;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
