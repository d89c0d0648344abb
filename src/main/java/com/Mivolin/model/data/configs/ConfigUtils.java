/*
 * Returns the first configuration whose system name equals the given name, or null when none
 * matches.
 */
package com.Mivolin.model.data.configs;

import java.util.Collection;

public class ConfigUtils {

    public static Configuration getSystemFromConfigsByName(String name, Collection<Configuration> configs){

        for(Configuration config: configs)
            if(config.getSystem().getName().equals(name)) return config;

        return null;
    }
}
