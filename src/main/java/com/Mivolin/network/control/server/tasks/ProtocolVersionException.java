/*
 * Checked exception with no message or fields of its own.
 */
package com.Mivolin.network.control.server.tasks;

public class ProtocolVersionException extends Exception {
}
