/*
 * Edits a command that connects or disconnects a chosen Bluetooth profile for a device given by
 * name, address or both. initView builds the two spinners and restores saved values. The device
 * button either opens the picker dialog or, with the adapter off, turns it on and waits for the
 * STATE_ON broadcast caught by BluetoothStateReceiver. The flags showPending and autoEnabled are
 * shared by onClick, the receiver, initView and onDestroy, and survive recreation through
 * onSaveInstanceState.
 */
package com.zenrotro.valmenix.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.valmenix.command.ForceConnectCommand;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.List;

public class FireForceConnect extends LocaleEditActivity
        implements View.OnClickListener, BluetoothDevicePickerDialog.DeviceSelectedListener {

    private Spinner actionSpinner;
    private Spinner profileSpinner;
    private EditText nameEdit;
    private EditText addressEdit;
    private BluetoothStateReceiver stateReceiver;
    /**
     * True while the picker should open as soon as the adapter reports STATE_ON; cleared just
     * before a picker is shown so that it opens once.
     */
    private boolean showPending;
    /**
     * True once this screen has asked the adapter to turn on.
     */
    private boolean autoEnabled;

    public FireForceConnect() {
        super(ForceConnectCommand.class);
    }

    @Override
    public void onDeviceSelected(String name, String address) {
        nameEdit.setText(name);
        addressEdit.setText(address);
    }

    @Override
    protected String getBlurb() {
        String blurbNameAddress;
        // Name and address are joined with a space when both are set; otherwise whichever is set
        // is used, so name "Car" with an empty address gives "Car", and both empty give an empty
        // string.
        if (! addressEdit.getText().toString().isEmpty() && !nameEdit.getText().toString().isEmpty()){
            blurbNameAddress = nameEdit.getText().toString() + " " + addressEdit.getText().toString();
        } else if (! nameEdit.getText().toString().isEmpty()) {
            blurbNameAddress = nameEdit.getText().toString();
        } else {
            blurbNameAddress = addressEdit.getText().toString();
        }
        // The action label, the profile label and the device text fill the blurb format's three
        // arguments in that order.
        return getString(R.string.blurb_force_connect,
                ((ActionOption)actionSpinner.getSelectedItem()).getLabel(),
                ((ActionOption)profileSpinner.getSelectedItem()).getLabel(),
                blurbNameAddress);
    }

    @Override
    protected Bundle getPluginBundle() {
        // The spinners hand over the value of the chosen ActionOption, not its position, so
        // reordering the option arrays does not change what is stored.
        return ForceConnectCommand.createBundle(this,
                ((ActionOption)actionSpinner.getSelectedItem()).getValue(),
                ((ActionOption)profileSpinner.getSelectedItem()).getValue(),
                nameEdit.getText().toString(),
                addressEdit.getText().toString());
    }

    @Override
    protected List<String> getExtraVariables() {
        List<String> variables = new ArrayList<>();
        // A key is listed only when its field holds text, address first and then name; with both
        // fields empty the list is empty.
        if (! addressEdit.getText().toString().isEmpty() ) {
            variables.add("com.zenrotro.valmenix.extra.ADDRESS");
        }
        if (! nameEdit.getText().toString().isEmpty()) {
            variables.add("com.zenrotro.valmenix.extra.NAME");
        }
        return variables;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButton) {
            // enable is asynchronous, so the picker cannot open yet; showPending lets the receiver
            // open it once the adapter is on.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                showPending = true;
                autoEnabled = true;
                BluetoothAdapter.getDefaultAdapter().enable();
                Toast.makeText(this, R.string.wait_message, Toast.LENGTH_LONG).show();
            } else {
                showPending = false;
                new BluetoothDevicePickerDialog()
                        .show(this.getFragmentManager(), BluetoothDevicePickerDialog.DIALOG_TAG);
            }
        } else {
            // Any other click comes from one of the two variable buttons bound to the name and
            // address fields in initView.
            showVariablePicker(view.getId());
        }
    }

    /**
     * The receiver is always registered in initView, so it is unregistered here. The adapter is
     * turned off again only if this screen turned it on, and not while it is only being recreated.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stateReceiver);
        if (autoEnabled && !isChangingConfigurations()){
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping both flags lets a screen recreated during enabling still open the picker, and
        // still turn the adapter off later.
        outState.putBoolean("show_pending", showPending);
        outState.putBoolean("auto_enabled", autoEnabled);
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle receivedBundle) {
        setContentView(R.layout.fire_force_connect);
        stateReceiver = new BluetoothStateReceiver();
        registerReceiver(
                stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        actionSpinner = findViewById(R.id.spinnerAction);
        profileSpinner = findViewById(R.id.spinnerProfile);
        addressEdit = findViewById(R.id.editTextAddress);
        nameEdit = findViewById(R.id.editTextName);
        findViewById(R.id.imageButton).setOnClickListener(this);

        bindEditText(findViewById(R.id.imageButtonNameVar), nameEdit);
        findViewById(R.id.imageButtonNameVar).setOnClickListener(this);
        bindEditText(findViewById(R.id.imageButtonDevVar), addressEdit);
        findViewById(R.id.imageButtonDevVar).setOnClickListener(this);
        // Each profile's stored value is looked up in profileIds by a fixed key; a key that is
        // absent gives 0, as SparseIntArray.get does.
        SparseIntArray ids = ForceConnectCommand.profileIds;
        // Connect is stored as 0 and disconnect as 1.
        ActionOption[] actions = new ActionOption[] {
                new ActionOption(getString(R.string.action_connect), 0),
                new ActionOption(getString(R.string.action_disconnect), 1)
        };
        ArrayAdapter<ActionOption> adapterActions =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actions);
        adapterActions.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapterActions);
        ActionOption[] profiles = new ActionOption[] {
                new ActionOption(getString(R.string.profile_a2dp), ids.get(2)),
                new ActionOption(getString(R.string.profile_headset), ids.get(1)),
                new ActionOption(getString(R.string.profile_input), ids.get(3)),
                new ActionOption(getString(R.string.profile_pan), ids.get(4)),
                new ActionOption(getString(R.string.profile_pbap), ids.get(5)),
                new ActionOption(getString(R.string.profile_map), ids.get(6))
        };
        ArrayAdapter<ActionOption> adapterProfiles =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, profiles);
        adapterProfiles.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        profileSpinner.setAdapter(adapterProfiles);
        // Saved fields are loaded only on a first start; after recreation the views keep their own
        // saved text and selections.
        if (savedInstanceState == null) {
            showPending = false;
            autoEnabled = false;
            if (isBundleValid(receivedBundle)) {
                actionSpinner.setSelection(ActionOption.indexOfValue(
                        adapterActions,
                        receivedBundle.getInt("com.zenrotro.valmenix.extra.TYPE")));
                profileSpinner.setSelection(ActionOption.indexOfValue(
                        adapterProfiles,
                        receivedBundle.getInt("com.zenrotro.valmenix.extra.PROFILE", ids.get(2))));
                nameEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.extra.NAME", ""));
                addressEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.extra.ADDRESS", ""));
            }
        } else {
            autoEnabled = savedInstanceState.getBoolean("auto_enabled");
            showPending = savedInstanceState.getBoolean("show_pending");
            // On recreation with the picker still pending: if the adapter is still off, enabling
            // is requested again. If it came on meanwhile, the STATE_ON broadcast may have fallen
            // between unregistering the old receiver and registering this one, so the picker opens
            // here.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && showPending) {
                BluetoothAdapter.getDefaultAdapter().enable();
                autoEnabled = true;
            } else if (BluetoothAdapter.getDefaultAdapter().isEnabled() && showPending) {
                showPending = false;
                new BluetoothDevicePickerDialog()
                        .show(this.getFragmentManager(), BluetoothDevicePickerDialog.DIALOG_TAG);
            }
        }
    }

    @Override
    public boolean canSave() {
        // At least one of name or address must be set; a refusal shows a toast.
        if (addressEdit.getText().toString().isEmpty() && nameEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected int getTimeoutMillis() {
        return 60000;
    }

    /**
     * Listens for adapter state changes while the screen exists, and opens the picker the first
     * time the adapter reports STATE_ON while a picker is pending.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra reads as ERROR, which never equals STATE_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON && showPending) {
                    // Cleared before showing, so later STATE_ON broadcasts do not open a second
                    // picker.
                    showPending = false;
                    new BluetoothDevicePickerDialog()
                            .show(FireForceConnect.this.getFragmentManager(),
                                    BluetoothDevicePickerDialog.DIALOG_TAG);
                }
            }
        }
    }
}
