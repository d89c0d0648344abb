/*
 * Shows an activity as a titleless dialog and returns the user's choice. Deactivate gives
 * RESULT_OK, while close and back give RESULT_CANCELED, each with an empty intent, and the
 * activity then finishes. Touching outside does not close it.
 */
package com.Mivolin.gui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class CertificateFailedDialog extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        // The window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.certificate_failed_dialog);
        findViewById(R.id.but_CertificateFailed_deactivate).setOnClickListener(this);
        findViewById(R.id.but_CertificateFailed_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.but_CertificateFailed_deactivate:
                setResult(RESULT_OK, intent);
                break;
            case R.id.but_CertificateFailed_close:
                setResult(RESULT_CANCELED, intent);
                break;
        }

        // Reached for both buttons, so each click ends the activity once the result is set.
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
