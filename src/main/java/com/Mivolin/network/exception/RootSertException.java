package com.Mivolin.network.exception;

/**
 * Exception class.
 */
public class RootSertException extends Exception {
}
