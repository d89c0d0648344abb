/*
 * Checked exception whose message string goes unchanged to Exception's constructor.
 */
package com.Mivolin.network.exception;

/**
 * Exception class.
 */
public class InvalidSubjectDNNameException extends Exception {

    public InvalidSubjectDNNameException(String s) {
        super(s);
    }
}
