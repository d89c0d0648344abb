/*
 * Checked exception thrown when a configuration reply is rejected or incomplete.
 */
package com.Mivolin.network.control.server.tasks;

public class ConfigurationFailed extends Exception {

}
