/*
 * Lets the user pick a connection type for the system named in the "systemName" extra, and returns
 * it in a "conn_type" extra with RESULT_OK. Server and no-connection finish at once. Gateway needs
 * Wi-Fi: if Wi-Fi is unavailable, an alert offers to turn it on and then shows a waiting dialog. A
 * static timer polls every 500 ms and finishes with Gate once Wi-Fi is available. isCanFinish
 * decides whether a click ends the activity.
 */
package com.Mivolin.gui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Mivolin.ConnectionTypes;
import com.Mivolin.gui.R;
import com.Mivolin.network.control.NetworkManager;

import java.util.Timer;
import java.util.TimerTask;

public class ConnSelActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by all instances. It is cleared on back, when the wait is cancelled
     * and once Wi-Fi is found.
     */
    private static Timer timerWiFiState;
    Context context;
    AbstractDialog dialog;
    /**
     * Stays false while the no-Wi-Fi alert or the wait is pending, so onClick does not finish the
     * activity.
     */
    boolean isCanFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setFinishOnTouchOutside(false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_conn_type);

        TextView tvSystemName = (TextView) findViewById(R.id.tv_sel_conn_systemName);
        String systemName = getIntent().getStringExtra("systemName");
        tvSystemName.setText("\"" + systemName + "\"");

        findViewById(R.id.but_conn_server).setOnClickListener(this);
        findViewById(R.id.but_conn_gate).setOnClickListener(this);
        findViewById(R.id.but_no_conn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String connType = "";
        // Reset on every click, so only the no-Wi-Fi branch keeps the activity open.
        isCanFinish = true;
        switch (v.getId()) {
            case R.id.but_no_conn:
                connType = ConnectionTypes.NoConn.toString();
                break;
            case R.id.but_conn_gate:
                if (NetworkManager.isWiFiAvailable(this)) {
                    connType = ConnectionTypes.Gate.toString();
                } else {
                    isCanFinish = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.conn_Dialog_NoWiFi_Title));
                    builder.setMessage(getResources().getString(R.string.conn_Dialog_NoWiFi_Text));
                    builder.setNegativeButton(getResources().getString(R.string.conn_Dialog_NoWiFi_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling only restores the flag; the activity stays open for
                            // another choice.
                            isCanFinish = true;
                        }
                    });

                    builder.setPositiveButton(getResources().getString(R.string.conn_Dialog_NoWiFi_Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The result is not set here; the polling timer started by showDialog
                            // finishes the activity once Wi-Fi is up.
                            NetworkManager.turnOnWiFi(context);
                            showDialog(getResources().getString(R.string.conn_Dialog_NoWiFi_TurnOn));
                        }
                    });
                    builder.show();
                    // This value is never returned, since isCanFinish is false on this path.
                    connType = ConnectionTypes.NoConn.toString();
                }
                break;
            case R.id.but_conn_server:
                connType = ConnectionTypes.Server.toString();
                break;
        }
        if (isCanFinish) {
            Intent intent = new Intent();
            intent.putExtra("conn_type", connType);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops polling first, so the timer cannot call finish again after this result.
        if (timerWiFiState != null){
            timerWiFiState.cancel();
            timerWiFiState.purge();
            timerWiFiState = null;
        }
        Intent intent = new Intent();
        intent.putExtra("conn_type", ConnectionTypes.NoConn.toString());
        // Only the back path adds this flag.
        intent.putExtra("is_deault_conn", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showDialog(String message) {
        // Kept in a field so the timer task can dismiss it.
        dialog = new CircleServiceDialog(this, message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCanFinish = true;
                if (timerWiFiState != null) {
                    timerWiFiState.cancel();
                    timerWiFiState.purge();
                    timerWiFiState = null;
                }
                // Cancelling the wait turns Wi-Fi back off, after the timer has been stopped.
                NetworkManager.turnOffWiFi(context);
                dialog.dismiss();
            }
        });
        dialog.show();
        // A delay of 0 and a period of 500 check once at once and then every 500 ms, on the
        // Timer's own thread.
        timerWiFiState = new Timer();
        timerWiFiState.schedule(new TimerTask() {
            @Override
            public void run() {
                if (NetworkManager.isWiFiAvailable(context)) {
                    dialog.dismiss();
                    // Cancelling inside the task stops further runs, so the result is set and
                    // finish is called only once.
                    timerWiFiState.cancel();
                    timerWiFiState.purge();
                    timerWiFiState = null;
                    Intent intent = new Intent();
                    intent.putExtra("conn_type", ConnectionTypes.Gate.toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }, 0, 500);
    }
}
