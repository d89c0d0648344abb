/*
 * Maps command kinds to fixed integer ids; getCommandById scans all constants and returns null
 * when no id matches, while -1 gives Unknown.
 */
package com.Mivolin.voice;

import java.io.Serializable;

public enum VoiceCommands implements Serializable {
    Unknown(-1)
    ,
    On(0)
    ,
    Off(1)
    ,
    Set(2)
    ;

    private int id;

    VoiceCommands(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public static VoiceCommands getCommandById(int id)
    {
        VoiceCommands vc = null;
        VoiceCommands[] master = values();
        for(VoiceCommands commands : master)
        {
            if(commands.getId() == id)
            {
                vc = commands;
            }
        }
        return vc;
    }
}
