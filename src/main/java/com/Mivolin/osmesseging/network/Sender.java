/*
 * Broadcasts a NetState under the network action and "state" extra, which Reciewer subclasses
 * registered for that action read back.
 */
package com.Mivolin.osmesseging.network;

import android.content.Context;
import android.content.Intent;

import com.Mivolin.network.control.NetState;

public class Sender {
    public void sendState(Context context, NetState state){
        Intent packageIntent = new Intent("com.mivolin.broadcast.messeging.network");
        packageIntent.putExtra("state", state);
        context.sendBroadcast(packageIntent);
    }
}
