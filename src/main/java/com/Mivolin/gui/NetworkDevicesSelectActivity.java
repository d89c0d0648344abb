/*
 * Shows a selection screen with four buttons; each click closes the activity and reports its
 * choice to the caller as a byte code. The code is put in the result Intent under the extra
 * "controllers_setttings_activity_type", always with RESULT_OK. Pressing back reports RES_CANCEL
 * the same way, so the caller must read the extra rather than the result code to detect
 * cancellation.
 */
package com.Mivolin.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.Mivolin.App;

public class NetworkDevicesSelectActivity extends AppCompatActivity {
    /**
     * The codes returned in the result extra: one per button, plus RES_CANCEL for back.
     */
    public static final byte RES_CANCEL = 0, RES_ACTIVATION_HTML = 1, RES_ACTIVATION_UDP = 2,RES_SET_HOME_NETWORK_UDP=3,RES_CONTROLLERS=4;
    private static final String TAG_LOG = "NetworkDevicesSelectActivity ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_devices_select);
        // The listeners are attached after setContentView, because findViewById only finds the
        // buttons once the layout has been inflated.
        senOnClickListeners();
    }

    private void senOnClickListeners() {
        setOnClickListenerForButActivationHtml();
        setOnClickListenerForButActivationUdp();
        setOnClickListenerForButSetHomeNetworkUdp();
        setOnClickListenerForButControllers();
    }

    private void setOnClickListenerForButActivationHtml(){
        findViewById(R.id.but_network_devices_activation_html).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWithResult(RES_ACTIVATION_HTML);
            }
        });
    }

    private void setOnClickListenerForButActivationUdp() {
        findViewById(R.id.but_network_devices_activation_udp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWithResult(RES_ACTIVATION_UDP);
            }
        });
    }

    private void setOnClickListenerForButSetHomeNetworkUdp() {
        findViewById(R.id.but_network_devices_set_home_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWithResult(RES_SET_HOME_NETWORK_UDP);
            }
        });
    }

    private void setOnClickListenerForButControllers() {
        findViewById(R.id.but_network_devices_controllers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWithResult(RES_CONTROLLERS);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed(), which finishes the activity, so the
        // caller receives RES_CANCEL.
        setActivityResult(RES_CANCEL);
        super.onBackPressed();
    }

    private void closeWithResult(byte resultType) {
        setActivityResult(resultType);
        finish();
    }

    /**
     * The result code is always RESULT_OK; the chosen action travels only in the byte extra, which
     * is also written to the app log.
     */
    private void setActivityResult(byte controllersSettingsActivityType) {
        App.addLog(TAG_LOG + "setActivityResult() controllersSettingsActivityType = " + controllersSettingsActivityType);
        Intent data = new Intent();
        data.putExtra("controllers_setttings_activity_type", controllersSettingsActivityType);
        setResult(RESULT_OK, data);
    }

}
