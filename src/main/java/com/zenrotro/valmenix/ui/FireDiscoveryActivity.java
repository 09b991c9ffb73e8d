/*
 * Sets up the Bluetooth discovery command, whose only input is location permission. initView shows
 * a policy dialog until the user has accepted it once, a choice kept in default shared preferences
 * under "location_policy_accepted". After acceptance it goes straight to the permission check.
 * That check finishes the screen when requestIfMissing returns true, and
 * onRequestPermissionsResult finishes or cancels it once the system reports a grant result. The
 * dialog reference is kept so that onDestroy can close it.
 */
package com.zenrotro.valmenix.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.valmenix.command.BtDiscoveryCommand;
import app.valmenix.common.permission.PermissionHelper;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FireDiscoveryActivity extends LocaleEditActivity {

    private PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Holds the last dialog built, so onDestroy can dismiss it; each reopening from the policy
     * button replaces it.
     */
    private AlertDialog alertDialog;

    public FireDiscoveryActivity() {
        super(BtDiscoveryCommand.class);
    }

    private void checkLocationPermissions() {
        Map<String, Integer> permissionsMap = new HashMap<>();
        permissionsMap.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
        // Background location is a separate permission only from Android 10 (API 29), so older
        // versions request coarse location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsMap.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 0);
        }
        // Request code 1 is not read back, because onRequestPermissionsResult handles every result
        // the same way.
        if (permissionHelper.requestIfMissing(permissionsMap, 1)) {
            finish();
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick a button. Accepting stores the flag so
     * the dialog is skipped next time. The policy button opens the link and shows the dialog
     * again, and a failure to start a viewer is told in a toast.
     */
    private void showLocationPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.location_alert_title);
        builder.setMessage(R.string.location_alert_text)
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // apply writes the flag asynchronously; the permission check that follows
                        // does not read it, so nothing waits for the write.
                        PreferenceManager.getDefaultSharedPreferences(FireDiscoveryActivity.this)
                                .edit()
                                .putBoolean("location_policy_accepted", true)
                                .apply();
                        checkLocationPermissions();
                    }
                })
                .setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancel();
                    }
                })
                .setNeutralButton(R.string.policy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(SettingsFragment.policyUri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(FireDiscoveryActivity.this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
                        }
                        // The button closes this dialog, so a new one waits for the user's return.
                        showLocationPolicyDialog();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_discovery);
    }

    @Override
    protected Bundle getPluginBundle() {
        return BtDiscoveryCommand.createBundle(getApplicationContext());
    }

    @Override
    protected List<String> getHelpLines() {
        List<String> helpLines = new ArrayList<>();
        helpLines.add("%btdevices()" + "\n" +
                getString(R.string.btdevices_title) + "\n" + getString(R.string.btdevices_desc));
        return helpLines;
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @Override
    protected int getTimeoutMillis() {
        // 70000 ms is 70 seconds, ten seconds longer than the 60000 used by the other Bluetooth
        // screens here.
        return 70000;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here; the null check covers runs where the policy was already accepted and no
        // dialog was built.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first entry of grantResults is read; an empty array, which Android gives when
        // the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            finish();
        } else {
            cancel();
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle receivedBundle) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FireDiscoveryActivity.this);
        // The flag defaults to false, so the policy dialog comes before any permission request
        // until it has been accepted once.
        if (sharedPreferences.getBoolean("location_policy_accepted", false)){
            checkLocationPermissions();
        } else {
            showLocationPolicyDialog();
        }
    }

}
