/*
 * Outcome codes passed to ClientInterface's loginAnswer and activateAnswer.
 */
package com.Mivolin.model.data;

public enum ExceptionMessages {
    ResultOk, ResultFailed, InternetErr, InternetAbsent, Undefined

}
