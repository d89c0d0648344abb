/*
 * Modal screen shown when the internet is unavailable at app start; it offers retry, disconnect,
 * mobile data or closing the app. A click maps the button to an answer key, returns it under
 * "inet_absent_answer" with RESULT_OK and finishes. Back answers disconnect, so the caller always
 * receives one of the same four keys used by the activation variant.
 */
package com.Mivolin.gui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;
import com.Mivolin.network.control.NetworkManager;

public class InetAbsentAtStartDialog extends AppCompatActivity implements View.OnClickListener {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // The window ignores outside touches, so only a button or Back can close it, and each path
        // sets a result.
        setFinishOnTouchOutside( false );
        // The title feature must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.internet_abssent_at_start);

        findViewById(R.id.but_NoInetAtStart_retry).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtStart_disconnect).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtStart_useMobileInet).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtStart_close).setOnClickListener(this);

        // The mobile-data button is hidden when NetworkManager reports no GPRS, so that answer
        // cannot be chosen then.
        if (!NetworkManager.isGPRSAvailable(context))
            findViewById(R.id.but_NoInetAtStart_useMobileInet).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // The listener is attached only to the four buttons above, so one of the cases always
        // replaces this default.
        String answer = "";

        switch(v.getId()){

            case R.id.but_NoInetAtStart_useMobileInet:
                answer = "inet_absent_use_gprs";
                break;
            case R.id.but_NoInetAtStart_close:
                answer = "inet_absent_close_app";
                break;
            case R.id.but_NoInetAtStart_retry:
                answer = "inet_absent_retry";
                break;
            case R.id.but_NoInetAtStart_disconnect:
                answer = "inet_absent_disconnect";
                break;
        }

        Intent intent = new Intent();
        intent.putExtra("inet_absent_answer", answer);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.putExtra("inet_absent_answer", "inet_absent_disconnect");
        setResult(RESULT_OK, intent);
        finish();
    }
}
