package com.Mivolin.network.exception;

/**
 * Exception class.
 */
public class InvalidGateIDException extends Exception {
}
