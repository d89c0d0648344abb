/*
 * Shows a notice that is closed by its close button or Back. Neither sets a result, so a caller
 * that started it for a result receives RESULT_CANCELED.
 */
package com.Mivolin.gui.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class SystemsNotLoadedDialog extends AppCompatActivity implements View.OnClickListener {
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Touches outside are ignored, so the notice stays until it is dismissed explicitly.
		this.setFinishOnTouchOutside(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.systemnotloaded);
		findViewById(R.id.but_SystemNotLoaded_close).setOnClickListener(this);
	}
//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		// Only the close button has this listener, so any click here closes the notice.
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------

}
