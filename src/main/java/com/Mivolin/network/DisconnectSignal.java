/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package com.Mivolin.network;

public class DisconnectSignal extends Exception {

    public DisconnectSignal() {
        super();
    }

}
