/*
 * Picks a parser from the version number in the first byte of a configuration message and hands it
 * the remaining bytes.
 */
package com.Mivolin.configuration;

import com.Mivolin.configuration.versions.ConfigurationV1;
import com.Mivolin.model.data.configs.Configuration;

public class ConfigurationManager {

    public static Configuration getConfiguration(byte[] message) {
        Configuration config = null;

        // Only version 1 is recognised; any other value returns null without parsing, and an empty
        // array throws ArrayIndexOutOfBoundsException here.
        switch(message[0]) {
            case 1:
                config = new ConfigurationV1();
                break;
        }

        if(config != null) {
            byte[] messageData = new byte[message.length - 1];
            System.arraycopy(message, 1, messageData, 0, (message.length - 1));
            config.parce(messageData);
        }
        return config;
    }
}
