/*
 * Accepts any non-empty password; its characters are not checked.
 */
package com.Mivolin.utils;

public class PasswordHelper {

    public static boolean isPasswordFormatCorrect(String passwordToCheck) {

        return passwordToCheck.length() > 0;
    }
}
