/*
 * Registers itself for network-state broadcasts when constructed. The GPRS and disabled hooks are
 * empty, so it only keeps the last state through the base class.
 */
package com.Mivolin.osmesseging.network;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class NetStateReciever extends Reciewer {

    public NetStateReciever(Context appContext) {
        IntentFilter filter = new IntentFilter("com.mivolin.broadcast.messeging.network");
        // From API 33 the not-exported flag keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(this, filter);
        }
    }

    @Override
    protected void onGPRS() {

    }

    @Override
    protected void onDisabled() {

    }
}
