/*
 * Asks the user to update the app and reports the choice as the activity result. Update returns
 * RESULT_OK; close and Back return RESULT_CANCELED, each with an empty Intent. The caller acts on
 * the result code, and this screen starts no update itself.
 */
package com.Mivolin.gui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.Mivolin.gui.R;

public class NeedUpdateAppDialog extends AppCompatActivity implements View.OnClickListener {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Outside touches are ignored, so every exit sets one of the two result codes.
        setFinishOnTouchOutside( false);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.need_update_app_dialog);

        findViewById(R.id.but_NeedUpdateApp_update).setOnClickListener(this);
        findViewById(R.id.but_NeedUpdateApp_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent();

        switch(v.getId()){

            case R.id.but_NeedUpdateApp_update:
                setResult(RESULT_OK, intent);
                break;
            case R.id.but_NeedUpdateApp_close:
                setResult(RESULT_CANCELED, intent);
                break;
        }
        finish();
    }

    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
