/*
 * Shows a title-less About screen with the app's version name and four buttons. Each button sends
 * an ACTION_VIEW intent for a URL held in string resources. onCreate configures the window before
 * setting the layout, then fills the version text and wires the buttons. Back returns
 * RESULT_CANCELED and closes.
 */
package com.Mivolin.gui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.R;

public class AboutDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the window do not dismiss it, so back and the link buttons are the only
        // ways out.
        setFinishOnTouchOutside(false);
        // Window features must be requested before setContentView, which is why this precedes the
        // layout.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);

        initViews();

    }

    private void initViews() {
        initTextViewAppVersion();
        initButtonsOfReferences();
    }

    private void initTextViewAppVersion() {
        String appVersion;
        try {
            // Reads this app's own package info with no extra flags, only to get versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a fixed string resource is shown in place of the
            // version.
            appVersion = App.getContext().getString(R.string.versionTitle);
        }

        TextView tv_app_version = (TextView) findViewById(R.id.tv_about_app_version);
        // app_version_label is a format string that receives the version as its single argument.
        tv_app_version.setText(App.getContext().getString(R.string.app_version_label , appVersion));
    }

    private void initButtonsOfReferences() {
        initButProjectSite();
        initButShop();
        initButSupport();
        initButKnowledgeBase();
    }

    private void initButProjectSite() {
        findViewById(R.id.but_about_site).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProjectSite();
            }
        });
    }

    private void initButShop() {
        findViewById(R.id.but_about_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToShop();
            }
        });
    }

    private void initButSupport() {
        findViewById(R.id.but_about_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSupport();
            }
        });
    }

    private void initButKnowledgeBase() {
        findViewById(R.id.but_about_knowledge_base).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToKnowledgeBase();
            }
        });
    }

    private void goToProjectSite() {
        // The same pattern repeats in each goTo method: a resource URL is parsed and handed to
        // whatever app handles ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getContext().getResources().getString(R.string.reference_host)));
        startActivity(intent);
    }

    private void goToShop() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getContext().getResources().getString(R.string.reference_shop)));
        startActivity(intent);
    }

    private void goToSupport() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getContext().getResources().getString(R.string.reference_support)));
        startActivity(intent);
    }

    private void goToKnowledgeBase() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(App.getContext().getResources().getString(R.string.reference_knowledge_base)));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish, so a caller that started this with
        // startActivityForResult receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
