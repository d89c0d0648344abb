/*
 * Unchecked exception with no fields, message or constructor of its own.
 */
package com.Mivolin.network.control.server;

public class HaveNoSystemsException extends RuntimeException {
}
