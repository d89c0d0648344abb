/*
 * Checked exception that adds no fields or methods to Exception.
 */
package com.Mivolin.network;

public class RepeatSignal extends Exception {

}
