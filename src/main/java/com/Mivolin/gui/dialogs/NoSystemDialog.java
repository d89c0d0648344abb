/*
 * Information screen with one close button. The button and Back both just finish without setting a
 * result, so a caller using startActivityForResult gets RESULT_CANCELED.
 */
package com.Mivolin.gui.dialogs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class NoSystemDialog extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the close button or Back can dismiss it.
        setFinishOnTouchOutside( false );
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.nosystem);

        findViewById(R.id.but_NoSystem_close).setOnClickListener(this);
   }

    @Override
    public void onClick(View v) {

        finish();

    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
