/*
 * Shows a security toggle and an alarm-cancel button, seeded from launch extras and kept in step
 * with security-status broadcasts while open. User changes are held in bSecurityState and
 * bIsAlarmCanceled. Both values are reported only when the close button sets RESULT_OK. The cancel
 * button and Back return RESULT_CANCELED with no extras. Every exit through off unregisters the
 * receiver and nulls it, so onDestroy skips a second unregister.
 */
package com.Mivolin.gui.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.osmesseging.emulators.DataClassEmulator;

public class SecurityActivity extends AppCompatActivity implements View.OnClickListener {
	BroadcastReceiver br;
	//----------------------------------------------------------------------------------------------------------------------
	Intent					intentResult;
	/**
	 * Mirrors the icon on ibSecurity; true while the securityon image is displayed.
	 */
	boolean					bSecurityState;
	/**
	 * True once the alarm is cancelled here or a broadcast reports it off; returned as
	 * alarm_canceled.
	 */
	boolean					bIsAlarmCanceled;
//------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.security_layout);
		
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				String condition = intent.getStringExtra("security_intent_channel");
				boolean value = intent.getBooleanExtra("security_intent_channel_value", false);
				// The channel extra selects which state the broadcast carries; values other than
				// security and alarm are ignored.
				if(condition.equals("security")) {
					if(value) {
						((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityon);
						bSecurityState = true;
					}
					else {
						((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityoff);
						bSecurityState = false;
					}
				}
				if(condition.equals("alarm")) {
					// A true value means the alarm is active, so it counts as not cancelled and
					// the button is enabled again.
					if(value) {
						bIsAlarmCanceled = false;
					}
					else {
						bIsAlarmCanceled = true;
					}
					findViewById(R.id.llAlarmButton).setEnabled(!bIsAlarmCanceled);
				}
			}
		};
		
		IntentFilter filter = new IntentFilter("com.mivolin.broadcast.messeging.securitystatus");
		DataClassEmulator.registerAppReceiver(this, br, filter);
		
		// Starts uncancelled whatever alarm_state says; that extra only decides whether the button
		// is enabled.
		bIsAlarmCanceled = false;
		intentResult = new Intent();
		((TextView) findViewById(R.id.tvSecurityTitle)).setText(getIntent().getStringExtra("security_title"));
		((TextView) findViewById(R.id.tvAlarmTitle)).setText(getIntent().getStringExtra("alarm_title"));
		(findViewById(R.id.llAlarmButton)).setEnabled(getIntent().getBooleanExtra("alarm_state", false));
		
		if(getIntent().getBooleanExtra("security_state", false)) {
			((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityon);
			bSecurityState = true;
		}
		else {
			((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityoff);
			bSecurityState = false;
		}

		findViewById(R.id.ibSecurity).setOnClickListener(this);
		findViewById(R.id.llAlarmButton).setOnClickListener(this);
		findViewById(R.id.but_SecurityActivityClose).setOnClickListener(this);
		findViewById(R.id.but_SecurityActivityCancel).setOnClickListener(this);
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ibSecurity:
				if(bSecurityState) {
					((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityoff);
					bSecurityState = false;
				}
				else {
					((ImageView) findViewById(R.id.ibSecurity)).setImageResource(R.drawable.securityon);
					bSecurityState = true;
				}
				break;
			case R.id.llAlarmButton:
				// Disabling the button stops further clicks on it; only a broadcast reporting the
				// alarm active enables it again.
				bIsAlarmCanceled = true;
				findViewById(R.id.llAlarmButton).setEnabled(false);
				break;
			case R.id.but_SecurityActivityClose:
				// Example: toggling security off and pressing the alarm button returns
				// security_state false and alarm_canceled true.
				intentResult.putExtra("security_state", bSecurityState);
				intentResult.putExtra("alarm_canceled", bIsAlarmCanceled);
				setResult(Activity.RESULT_OK, intentResult);
				off();
				break;
			case R.id.but_SecurityActivityCancel:
				// The result intent is filled only by the close button, so on cancel the caller
				// gets no extras.
				setResult(Activity.RESULT_CANCELED, intentResult);
				off();
				break;
		}
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED, intentResult);
		off();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	
	private void off() {
		// Nulling the receiver makes later calls skip unregisterReceiver, which throws for a
		// receiver that is no longer registered.
		if(br != null) {
			unregisterReceiver(br);
			br = null;
		}
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		if(br != null) {
			unregisterReceiver(br);
			br = null;
		}
		super.onDestroy();
	}
//----------------------------------------------------------------------------------------------------------------------
	
}
