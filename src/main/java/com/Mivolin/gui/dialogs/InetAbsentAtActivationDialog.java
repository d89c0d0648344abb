/*
 * Modal screen shown when the internet is unavailable during activation; it lets the user choose
 * what to do next. Each of the four buttons maps to a fixed answer key. That key is returned under
 * the extra "inet_absent_answer" with RESULT_OK, and the screen finishes. Back returns the
 * disconnect answer the same way, so the caller always gets a readable answer.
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

public class InetAbsentAtActivationDialog extends AppCompatActivity implements View.OnClickListener {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Outside touches do not close the window, so it ends only through a button or Back, and
        // both set a result.
        setFinishOnTouchOutside( false );
        // This must run before setContentView; requesting a window feature after content has been
        // added throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.internet_abssent_at_activation);

        findViewById(R.id.but_NoInetAtActivation_useMobileInet).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtActivation_close).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtActivation_retry).setOnClickListener(this);
        findViewById(R.id.but_NoInetAtActivation_disconnect).setOnClickListener(this);


        // Without mobile data the option to use it is removed, leaving retry, disconnect and
        // close.
        if (!NetworkManager.isGPRSAvailable(context))
            findViewById(R.id.but_NoInetAtActivation_useMobileInet).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // Only the four buttons above have this listener, so every click reaches a case and this
        // empty default is always overwritten.
        String answer = "";

        switch(v.getId()){

            case R.id.but_NoInetAtActivation_useMobileInet:
                answer = "inet_absent_use_gprs";
                break;
            case R.id.but_NoInetAtActivation_close:
                answer = "inet_absent_close_app";
                break;
            case R.id.but_NoInetAtActivation_retry:
                answer = "inet_absent_retry";
                break;
            case R.id.but_NoInetAtActivation_disconnect:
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
