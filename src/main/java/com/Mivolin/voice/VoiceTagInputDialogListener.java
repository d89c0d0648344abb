/*
 * Callback that hands over a voice tag value once it is entered.
 */
package com.Mivolin.voice;

public interface VoiceTagInputDialogListener {

    void onVoiceTagInputted(String value);
}
