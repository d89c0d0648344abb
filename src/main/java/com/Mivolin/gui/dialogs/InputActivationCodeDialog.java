/*
 * Collects a controller activation code and returns it to the caller under "activation_code" with
 * RESULT_OK; Back returns RESULT_CANCELED. The code is either typed into a ComplexEditText or
 * scanned as a QR code through CameraTestActivity. The QR button first checks the camera
 * permission and asks for it when missing, sometimes after a rationale dialog.
 * onRequestPermissionsResult routes by request code: a first denial can lead to the rationale and
 * a second request, while a permanent denial sends the user to the app's system settings. A
 * scanned code that passes Checker's format test is written into the field, not returned directly.
 */
package com.Mivolin.gui.dialogs;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.gui.CameraTestActivity;
import com.Mivolin.gui.R;
import com.Mivolin.gui.viewitems.advanced.ComplexEditText;
import com.Mivolin.notifications.MivoLinNotificationManager;
import com.Mivolin.utils.AppPermissionsHelper;
import com.Mivolin.utils.Checker;

public class InputActivationCodeDialog extends AppCompatActivity implements View.OnClickListener, ComplexEditText.OnComplexEditTextFlushed {

    private static final String TAG_LOG = "InputActivationCode ";

    /**
     * Kept so anonymous listeners and runnables can refer to the activity.
     */
    private InputActivationCodeDialog thisActivity;

    /**
     * Request code that onActivityResult matches to recognise the scanner's reply.
     */
    private static final int CAMERA_ACTIVITY_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        setFinishOnTouchOutside( false );
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activation);

        App.getContext().getResources();

        findViewById(R.id.qr).setOnClickListener(this);
        findViewById(R.id.activate).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.qr: {

                App.addLog(TAG_LOG + "onClick() scanButton has been clicked");

                // If the camera permission is already granted, all permission UI is skipped and
                // the scanner opens at once.
                if (AppPermissionsHelper.isPermissionGranted(App.getContext(),
                        Manifest.permission.CAMERA)) {
                    showActivation();
                } else {
                    requestPermissionWithRationaleIfNecessary(Manifest.permission.CAMERA);
                }

                break;
            }

            case R.id.activate: {
                App.addLog(TAG_LOG + "onClick() activateButton has been clicked");
                // Returns whatever the field holds; typed codes get no format check here.
                sendResponseWithActivationCode();
                break;
            }

        }

    }

    private void showActivation(){
        Intent intent = new Intent(thisActivity, CameraTestActivity.class);
        startActivityForResult(intent, CAMERA_ACTIVITY_ID);
    }

    private void sendResponseWithActivationCode(){
        ComplexEditText cet = (ComplexEditText) findViewById(R.id.code);
        // getSumText supplies the field's text, which becomes the "activation_code" extra the
        // caller reads.
        String activationCode = cet.getSumText();

        Intent data = new Intent();
        data.putExtra("activation_code", activationCode);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case CAMERA_ACTIVITY_ID: {

                App.addLog(TAG_LOG + "onActivityResult() CAMERA_ACTIVITY_ID");

                // If the scanner closes without data, nothing changes.
                if (data == null) return;

                String code=data.getStringExtra("qr");

                // The split below runs only when Checker accepts the format, and the code kept is
                // the second underscore-separated piece of the scanned string.
                boolean isCodeFormatCorrect = Checker.isFormatOfControllerActivationCodeCorrect(code);
                App.addLog(TAG_LOG + "onActivityResult() CAMERA_ACTIVITY_ID code=" + code
                        + "; correct format = " + isCodeFormatCorrect);

                if (isCodeFormatCorrect)
                    code = code.split("_")[1];
                else {
                    // A badly formatted scan only shows an error toast and leaves the input field
                    // as it was.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Resources res = App.getContext().getResources();
                            MivoLinNotificationManager.showErrToast(
                                    thisActivity, res.getString(R.string.activationQRCodeFormatIncorrect));
                        }
                    });
                    return;
                }
                ComplexEditText cet = (ComplexEditText) findViewById(R.id.code);
                // The code is written into the field, and the user still has to press activate to
                // return it.
                cet.setTextToPETs(code, 0);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels with no data, unlike activate, which always returns RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    ////////////////////////////////// Callback of CET /////////////////////////////////////////////

    @Override
    public void onComplexEditTextFlushed() {

        // Callback from the ComplexEditText. If the layout has no scroll view, it returns before
        // hiding the keyboard or scrolling.
        final ScrollView sv = (ScrollView) findViewById(R.id.scrollView_Activation);
        if (sv == null)
            return;

        // hide keyboard
        ComplexEditText cet = (ComplexEditText) findViewById(R.id.code);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(cet.getWindowToken(), 0);

        // scroll to the bottom
        sv.post(
            new Runnable() {
                // The scroll is posted rather than run directly, so it runs on a later UI-thread
                // turn, after the keyboard hide has been issued.
                @Override
                public void run() {
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        );
    }

    //
    // << PERMISSIONS
    //

    private static final byte PERMISSIONS_CAMERA = 0x33;
    /**
     * The two camera codes tell onRequestPermissionsResult whether the request followed the
     * rationale dialog. APP_SETTINGS_FOR_PERMISSION tags the settings screen, which matches no
     * case in onActivityResult, so returning from settings triggers nothing.
     */
    private static final byte PERMISSIONS_CAMERA_AFTER_RATIONAL = 0x34;
    private static final byte APP_SETTINGS_FOR_PERMISSION = 100;

    ///////////////////////////// PERMISSION Rationale /////////////////////////

    public void requestPermissionWithRationaleIfNecessary(String permissionLabel){
        // The system asks for a rationale after an earlier denial without "never ask again";
        // otherwise the permission is requested straight away with the plain request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionLabel))
            showPermissionRationaleDialog(permissionLabel, false);
        else
            requestPermissionByLabel(permissionLabel, false);
    }

    private void showPermissionRationaleDialog(final String permissionName, final boolean deniedWithNeverAskAgain) {

        String rationale = AppPermissionsHelper.getPermissionRationale(App.getContext(), permissionName);

        // If the helper has no rationale text, the dialog is skipped and the plain request is made
        // instead.
        if (rationale.equals("")) {

            requestPermissionByLabel(permissionName, false);
            return;
        }

        Resources res = App.getContext().getResources();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCustomTitle(createDialogTitleForPermissionRationale());

        // set dialog message
        alertDialogBuilder.setMessage(rationale);
        alertDialogBuilder.setPositiveButton(
                res.getString(R.string.permission_rationale_dialog_but_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // True when the system will no longer show its request dialog, so only the
                        // settings screen can grant the permission. A toast naming the permission
                        // group is shown first.
                        if (deniedWithNeverAskAgain){
                            String msg = App.getContext()
                                    .getString(R.string.permission_rationale_app_settings,
                                    AppPermissionsHelper.getPermissionGroupTitle(App.getContext(), permissionName));
                            MivoLinNotificationManager.showToast(App.getContext(), msg);
                            openApplicationSettings();
                        }
                        else
                            requestPermissionByLabel(permissionName, true);

                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(
                res.getString(R.string.permission_rationale_dialog_but_negative),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The negative button warns what stays unavailable, but only if the camera
                        // is still not granted.
                        if (!AppPermissionsHelper.isPermissionGranted(App.getContext(), Manifest.permission.CAMERA))
                            showToastCameraDeniedRestricts();

                        dialog.dismiss();
                    }
                }
        );
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        alertDialogBuilder.setCancelable(false);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    private View createDialogTitleForPermissionRationale() {

        // The cast below needs the root view of the dialog_title layout to be a TextView.
        View title = getLayoutInflater().inflate(R.layout.dialog_title, null);
        String titleText = getString(R.string.permission_rationale_dialog_title);
        ((TextView) title).setText(titleText);

        return title;
    }


    /////////////////////////// PERMISSION check

    private void requestPermissionByLabel(String label, boolean afterRationale){

        // Only the camera permission is handled; any other label makes no request.
        if (label.equals(Manifest.permission.CAMERA))
            requestPermissionCamera(afterRationale);

    }

    private void requestPermissionCamera(boolean afterRationale){
        // The request code records whether the rationale was already shown, which decides how a
        // denial is treated later.
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.CAMERA},
                afterRationale ? PERMISSIONS_CAMERA_AFTER_RATIONAL : PERMISSIONS_CAMERA);
    }

    private void openApplicationSettings() {
        // Opens this app's system details page, where the user can grant the permission by hand.
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, APP_SETTINGS_FOR_PERMISSION);
    }

    ///////////////////////////// Permission requests on-the-fly ///////////////

    private void showToastCameraDeniedRestricts(){
        String restricts = AppPermissionsHelper.getPermissionDeniedRestrictions(this, Manifest.permission.CAMERA);
        MivoLinNotificationManager.showErrToast(this, restricts);
    }

    ///////////////////// Handle Permissions Response ///////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Both cases act only on a one-element result, matching the single permission requested,
        // so a cancelled request with empty arrays shows nothing.
        switch (requestCode) {
            case PERMISSIONS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1) {
                    handlePermissionCameraResponse(grantResults[0]);
                }
                break;
            }
            case PERMISSIONS_CAMERA_AFTER_RATIONAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1)
                    handlePermissionCameraResponseAfterRational(grantResults[0]);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void handlePermissionCameraResponse(int grantResult){
        // After a plain request, a denial leads to the rationale dialog. The flag is true when the
        // system will not ask again, so the dialog's positive button opens settings instead of
        // asking again.
        if (grantResult == PackageManager.PERMISSION_DENIED)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                showPermissionRationaleDialog(Manifest.permission.CAMERA, false);
            else
                showPermissionRationaleDialog(Manifest.permission.CAMERA, true);
        else
            onGrantedPermission_Camera();
    }

    private void handlePermissionCameraResponseAfterRational(int grantResult){
        // After the rationale has been shown, a denial only explains what stays unavailable, which
        // keeps the dialog from looping.
        if (grantResult == PackageManager.PERMISSION_DENIED)
            showToastCameraDeniedRestricts();
        else
            onGrantedPermission_Camera();
    }

    private void onGrantedPermission_Camera(){

        // With the permission granted, the flow goes straight on to the scanner.
        showActivation();
    }

    //
    // >> PERMISSIONS
    //
}
