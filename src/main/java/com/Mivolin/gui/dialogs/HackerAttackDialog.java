/*
 * Shows an activity as a titleless dialog with the hackerattack layout. The close button and back
 * both just finish it without setting a result, and touching outside does not close it.
 */
package com.Mivolin.gui.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class HackerAttackDialog extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hackerattack);
        findViewById(R.id.but_HackerAttack_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This is the only view with this listener, so any click closes the activity.
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
