/*
 * Asks the user to accept or cancel for the system named in the systemName extra and reports the
 * choice as RESULT_OK or RESULT_CANCELED; Back also cancels.
 */
package com.Mivolin.gui.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Mivolin.gui.R;

public class SsidDialog extends AppCompatActivity implements View.OnClickListener {
//----------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside does not close the dialog, so the user answers with a button or Back.
		this.setFinishOnTouchOutside(false);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ssid);
		
		((TextView)findViewById(R.id.tv_SSID_systemName)).setText("\""+getIntent().getStringExtra("systemName")+"\"");
		// The name is shown in quotes, and a missing extra displays as null inside them.
		findViewById(R.id.but_SSID_accept).setOnClickListener(this);
		findViewById(R.id.but_SSID_cancel).setOnClickListener(this);
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		// Only the two buttons have this listener, so each click sets a result before the shared
		// finish.
		switch (v.getId()) {
			case R.id.but_SSID_accept:
				setResult(RESULT_OK);
				break;
			case R.id.but_SSID_cancel:
				setResult(RESULT_CANCELED);
				break;
		}
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------
}
