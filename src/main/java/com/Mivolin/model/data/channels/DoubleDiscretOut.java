/*
 * Adds nothing to DiscretOut, so ChannelsHelper treats its value as boolean.
 */
package com.Mivolin.model.data.channels;

public class DoubleDiscretOut extends DiscretOut {

}
