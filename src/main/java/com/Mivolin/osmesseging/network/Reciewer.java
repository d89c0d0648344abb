/*
 * Reads a serialized NetState from the "state" extra of each broadcast and stores it. It then
 * calls onDisabled or onGPRS when the state matches. Any other state, or a missing extra (null),
 * is stored with no callback.
 */
package com.Mivolin.osmesseging.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Mivolin.network.control.NetState;

public abstract class Reciewer extends BroadcastReceiver {
    protected NetState state;

    public void onReceive(Context context, Intent intent)
    {
        state = (NetState) intent.getSerializableExtra("state");
        if(state == NetState.Disabled){
            onDisabled();
        }
        if(state == NetState.GPRS){
            onGPRS();
        }
    }

    protected abstract void onGPRS();

    protected abstract void onDisabled();

    /**
     * Null until the first broadcast arrives.
     */
    public NetState getState() {
        return state;
    }
}
