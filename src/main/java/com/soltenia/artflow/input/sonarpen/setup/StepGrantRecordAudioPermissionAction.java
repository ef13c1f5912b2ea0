package com.soltenia.artflow.input.sonarpen.setup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.soltenia.artflow.input.sonarpen.BuildConfig;
import com.soltenia.artflow.input.sonarpen.R;
import com.stepstone.stepper.VerificationError;

/**
 * Step which requests the record audio permission. If the permission can no
 * longer be requested in-app, the action button opens the application settings.
 */
public class StepGrantRecordAudioPermissionAction extends AbstractActionStep {
    /**
     * Results with any other request code are ignored in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 0x0200;
    private static final String SETUP_PREFS = "setup.prefs";
    private static final String KEY_FIRST_PERMISSION_REQUEST = "first_permission_request";
    private static final String KEY_FIRST_PERMISSION_WAS_GRANTED = "permission_was_granted";



    // Constructor

    public StepGrantRecordAudioPermissionAction() {

        super(R.string.step_grant_permission_title,
                R.string.step_grant_permission_desc,
                R.string.step_grant_permission_action_label);

    }



    // Control

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (REQUEST_PERMISSION_RECORD_AUDIO == requestCode) {
            DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
            if (activity != null) {
                // if we're still around, record the outcome and restart
                SharedPreferences prefs =  activity.getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE);
                // After the first answer, canAsk() no longer relies on this flag and only uses the
                // rationale check.
                prefs.edit().putBoolean(KEY_FIRST_PERMISSION_REQUEST, false)
                        .putBoolean(KEY_FIRST_PERMISSION_WAS_GRANTED, activity.hasPermission())
                        .apply();

                updateGrantPermissionActionButton();
                activity.restart();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on resume so that returning from the app settings page picks up a permission
        // granted there, and builds the driver that could not be built without it.
        updateGrantPermissionActionButton();
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null && activity.hasPermission() && activity.getSonarPen() == null) {
            activity.restart();
        }
    }


    // Action step

    @Override
    void onAction() {
        // Permission must either be granted by user in-app, or if denied before manually
        // through application settings.
        if (canAsk()) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
        } else {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings page opened is the one for this app's package.
            Uri uri = Uri.fromParts("package", BuildConfig.APPLICATION_ID, null);
            i.setData(uri);
            startActivity(i);
        }
    }

    @Override
    public void onSelected() {
        super.onSelected();
        updateGrantPermissionActionButton();
    }



    // Verifiable

    @Override
    public @Nullable VerificationError verifyStep() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity == null || !activity.hasPermission())
            return new VerificationError(getString(R.string.step_grant_permission_error));
        return null; //has required permission
    }



    // Internal

    private void updateGrantPermissionActionButton() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            if (activity.hasPermission()) { //has permission
                // Once the permission is granted the button is disabled.
                setActionButtonEnabled(false);
            } else {
                setActionButtonEnabled(true);
                if (canAsk()) {
                    setActionButtonLabel(R.string.step_grant_permission_action_label);
                } else {
                    setActionButtonLabel(R.string.step_grant_permission_open_settings_action_label);
                }
            }
        }
    }

    private boolean canAsk() {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        if (activity != null) {
            SharedPreferences prefs = activity.getSharedPreferences(SETUP_PREFS, Context.MODE_PRIVATE);

            // Android's rationale check is false both before the first request and after a
            // permanent denial. The default true marks "never asked", which tells the two cases
            // apart. Example: a fresh install asks in-app; a later permanent denial switches to
            // settings.
            return prefs.getBoolean(KEY_FIRST_PERMISSION_REQUEST, true) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        } else return false; //if we're already gone; well we don't stand a chance at returning true
    }


}
