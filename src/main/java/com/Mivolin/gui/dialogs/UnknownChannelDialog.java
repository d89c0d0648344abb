/*
 * Offers a single update button that returns RESULT_OK, while Back returns RESULT_CANCELED; both
 * results carry an empty intent with no extras.
 */
package com.Mivolin.gui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class UnknownChannelDialog extends AppCompatActivity implements View.OnClickListener {
//----------------------------------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFinishOnTouchOutside(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.unknown_channel_dialog);
		// The update button is the only view given this listener, so every click in onClick means
		// the user chose to update.
		findViewById(R.id.but_UnknownChannel_update).setOnClickListener(this);
	}
//----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK, new Intent());
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		// Back declines, since touches outside the window were disabled in onCreate.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
//----------------------------------------------------------------------------------------------------------------------

}
