/*
 * Builds the default channel list for a controller: two relay outputs followed by two discrete
 * inputs, all initially false. Each channel's ID and number equal its position in the list. Names
 * come from string resources with a " 1" or " 2" suffix. build always delegates to the relay
 * layout.
 */
package com.Mivolin.controllers;

import android.content.res.Resources;

import com.Mivolin.App;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DoubleDiscretOut;

import java.util.ArrayList;

/**
 * Builder of channelsList of Controller
 */

public class ControllerChannelsBuilder {


    /**
     * Returns a new list on each call, whatever type is passed, so callers may modify it freely.
     */
    public static ArrayList<Channel> build(ControllerType type){

        return buildRelay122Channels();
    }

    private static ArrayList<Channel> buildRelay122Channels(){

        ArrayList <Channel> outChannels = new ArrayList<>();

        // Needs the App context to be available; names are resolved in the current locale at call
        // time.
        Resources resources = App.getContext().getResources();


        // Outputs must stay at indices 0 and 1, because ControllerItemViewBuilder casts those
        // positions to DoubleDiscretOut.
        DoubleDiscretOut channel = new DoubleDiscretOut();
        channel.setName(resources.getString(R.string.controllers_relay_out_default_channelName) + " 1");
        channel.setValue(false);
        channel.setID(0);
        channel.setNumber(0);

        DoubleDiscretOut channel1 =  new DoubleDiscretOut();
        channel1.setName(resources.getString(R.string.controllers_relay_out_default_channelName) + " 2");
        channel1.setValue(false);
        channel1.setID(1);
        channel1.setNumber(1);

        DiscretIn input1 =  new DiscretIn();
        input1.setName(resources.getString(R.string.controllers_relay_in_default_channelName) + " 1");
        input1.setValue(false);
        input1.setID(2);
        input1.setNumber(2);

        DiscretIn input2 =  new DiscretIn();
        input2.setName(resources.getString(R.string.controllers_relay_in_default_channelName) + " 2");
        input2.setValue(false);
        input2.setID(3);
        input2.setNumber(3);

        // The add order fixes the list positions, which match the IDs 0, 1, 2, 3 set above.
        outChannels.add(channel);
        outChannels.add(channel1);
        outChannels.add(input1);
        outChannels.add(input2);

        return outChannels;
    }
}
