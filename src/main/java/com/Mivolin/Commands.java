/*
 * Six command kinds, from Login and Activation to generic Command.
 */
package com.Mivolin;

public enum Commands {
    Login,
    Activation,
    StateChanged,
    WrongCommand,
    GetSettings,
    Command
}
