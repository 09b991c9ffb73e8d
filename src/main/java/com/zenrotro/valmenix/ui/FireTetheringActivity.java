/*
 * Edits a Bluetooth tethering action for the plug-in host: a spinner offers on, off, toggle and
 * get, encoded as codes 0 to 3. The selected code goes into the plug-in bundle and its label into
 * the blurb, and only the get code advertises a result variable. On Android M and later, each
 * resume shows a warning while the app cannot write system settings, with a button to the matching
 * settings screen.
 */
package com.zenrotro.valmenix.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.valmenix.command.BtTetheringCommand;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.List;

public class FireTetheringActivity extends LocaleEditActivity {

    private Spinner actionSpinner;
    private AlertDialog permissionDialog;

    /**
     * Hands the command class to the base, which instantiates it to validate incoming bundles.
     */
    public FireTetheringActivity() {
        super(BtTetheringCommand.class);
    }

    @Override
    public boolean canSave() {
        //UI is always valid when enabled
        return true;
    }

    @Override
    protected String getBlurb() {

        // Fills the selected option's label into the formatted blurb string.
        return getString(R.string.blurb_bt_tethering,
                ((ActionOption) actionSpinner.getSelectedItem()).getLabel());
    }

    @Override
    protected Bundle getPluginBundle() {

        return BtTetheringCommand.createBundle(
                ((ActionOption) actionSpinner.getSelectedItem()).getValue()
        );
    }

    @Override
    protected List<String> getHelpLines() {

        List<String> result = new ArrayList<>();

        // Only the "get" action reports the tethering state in a variable
        if (((ActionOption) actionSpinner.getSelectedItem()).getValue() == 3) {
            // Each help line packs the variable name, its title and its description, separated by
            // newlines.
            result.add("%bttethering\n" + getString(R.string.bttethering_title) +
                "\n" + getString(R.string.bttethering_desc));

            return result;
        }

        // Other actions defer to the base, which returns null, so no variables are advertised.
        return super.getHelpLines();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a showing dialog from outliving its activity window.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning from the settings screen without granting shows
        // the dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.info)
                    .setMessage(R.string.settings_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.options, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS));
                            } catch (Exception e) {
                                // settings screen not available
                            }
                        }
                    }).create();
            permissionDialog.show();
        }
    }

    @Override
    protected int getTimeoutMillis() {
        // 30000 ms is 30 seconds; the base requests it only when the host supports timeouts.
        return 30000;
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle extraBundle) {

        setContentView(R.layout.fire_tethering);

        actionSpinner = findViewById(R.id.spinnerAction);

        // Codes follow the list order, so the code equals the position; 3 is the get action
        // checked in getHelpLines.
        ActionOption[] options = new ActionOption[] {
                new ActionOption(getString(R.string.bt_tethering_on),
                        0),
                new ActionOption(getString(R.string.bt_tethering_off),
                        1),
                new ActionOption(getString(R.string.bt_tethering_toggle),
                        2),
                new ActionOption(getString(R.string.bt_tethering_get),
                        3)
        };

        ArrayAdapter<ActionOption> actionAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                options
        );

        actionAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        actionSpinner.setAdapter(actionAdapter);

        // Only on first creation; after recreation the spinner restores its own selection.
        if (savedInstanceState == null) {

            if (isBundleValid(extraBundle)) {
                //populate the field
                int type = extraBundle.getInt("com.zenrotro.valmenix.extra.TYPE");
                // A stored code outside 0 to 3 falls back to the first option, on.
                actionSpinner.setSelection(ActionOption.indexOfValue(actionAdapter, type));
            }
        }
    }
}
