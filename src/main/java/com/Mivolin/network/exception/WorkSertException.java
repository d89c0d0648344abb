package com.Mivolin.network.exception;

/**
 * Exception class.
 */
public class WorkSertException extends Exception {
}
