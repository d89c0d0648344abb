/*
 * Declares an activity that adds nothing to AppCompatActivity's inherited behavior.
 */
package com.Mivolin.gui;

import android.support.v7.app.AppCompatActivity;

public class WebCamActivity extends AppCompatActivity {
}
