package com.Mivolin.network.exception;

/**
 * Exception class.
 */
public class ActivationStateException extends Exception {
}
