/*
 * Edits a command that reads the battery level of one Bluetooth device, given by name, address or
 * both, and documents the %btbattery variable in its help. The device button fills both fields
 * through the picker dialog. If the adapter is off, it is turned on first and
 * BluetoothStateReceiver opens the picker on STATE_ON. showPending and autoEnabled link onClick,
 * the receiver, initView and onDestroy, and onSaveInstanceState carries them across recreation.
 * The plugin bundle holds just the two field texts.
 */
package com.zenrotro.valmenix.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.valmenix.command.BatteryLevelCommand;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.List;

public class FireGetBatteryLevel extends LocaleEditActivity
        implements View.OnClickListener, BluetoothDevicePickerDialog.DeviceSelectedListener {

    private EditText nameEdit;
    private EditText addressEdit;
    /**
     * Set while the picker waits for the adapter to come on; the receiver and a recreated initView
     * each clear it before opening the picker, so the picker opens once.
     */
    private boolean showPending;
    /**
     * Set once this screen has asked the adapter to turn on, including a repeat request after
     * recreation.
     */
    private boolean autoEnabled;
    private BluetoothStateReceiver stateReceiver;

    public FireGetBatteryLevel() {
        super(BatteryLevelCommand.class);
    }

    @Override
    public void onDeviceSelected(String name, String address) {
        nameEdit.setText(name);
        addressEdit.setText(address);
    }

    @Override
    protected String getBlurb() {
        String blurbNameAddress;
        // Example: name "Car" with an address gives "Car", a space and the address; a name alone
        // gives "Car"; with neither set the blurb gets an empty string, a state that canSave
        // refuses.
        if (! addressEdit.getText().toString().isEmpty() && !nameEdit.getText().toString().isEmpty()){
            blurbNameAddress = nameEdit.getText().toString() + " " + addressEdit.getText().toString();
        } else if (! nameEdit.getText().toString().isEmpty()) {
            blurbNameAddress = nameEdit.getText().toString();
        } else {
            blurbNameAddress = addressEdit.getText().toString();
        }
        return getString(R.string.blurb_get_battery, blurbNameAddress);
    }

    @Override
    protected Bundle getPluginBundle() {
        // Both texts are passed as typed, variable references included; empty fields become empty
        // strings.
        return BatteryLevelCommand.createBundle(
                nameEdit.getText().toString(),
                addressEdit.getText().toString());
    }

    @Override
    protected List<String> getHelpLines() {
        List<String> helpLines = new ArrayList<>();
        helpLines.add("%btbattery" + "\n" +
                getString(R.string.btbattery_title) + "\n" + getString(R.string.btbattery_desc));
        return helpLines;
    }

    @Override
    protected List<String> getExtraVariables() {
        List<String> variables = new ArrayList<>();
        // Only fields with text are listed, address before name.
        if (! addressEdit.getText().toString().isEmpty() ) {
            variables.add("com.zenrotro.valmenix.extra.ADDRESS");
        }
        if (! nameEdit.getText().toString().isEmpty()) {
            variables.add("com.zenrotro.valmenix.extra.NAME");
        }
        return variables;
    }

    /**
     * When the adapter is off, enabling is only requested and the picker waits for the STATE_ON
     * broadcast. autoEnabled makes onDestroy turn the adapter off again, unless the screen is only
     * being recreated.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButton) {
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
            showVariablePicker(view.getId());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in initView, which runs on every creation, so each instance
        // removes exactly the receiver it added.
        unregisterReceiver(stateReceiver);
        if (autoEnabled && !isChangingConfigurations()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the same two flags that initView reads back when the screen is recreated.
        outState.putBoolean("show_pending", showPending);
        outState.putBoolean("auto_enabled", autoEnabled);
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle receivedBundle) {
        setContentView(R.layout.fire_get_battery);
        stateReceiver = new BluetoothStateReceiver();
        registerReceiver(
                stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        addressEdit = findViewById(R.id.editTextAddress);
        nameEdit = findViewById(R.id.editTextName);
        findViewById(R.id.imageButton).setOnClickListener(this);
        bindEditText(findViewById(R.id.imageButtonNameVar), nameEdit);
        findViewById(R.id.imageButtonNameVar).setOnClickListener(this);
        bindEditText(findViewById(R.id.imageButtonDevVar), addressEdit);
        findViewById(R.id.imageButtonDevVar).setOnClickListener(this);
        // A first start resets both flags and loads name and address from a valid bundle, reading
        // missing keys as empty strings; a recreation takes the flags from the saved state
        // instead.
        if (savedInstanceState == null) {
            showPending = false;
            autoEnabled = false;
            if (isBundleValid(receivedBundle)) {
                nameEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.extra.NAME", ""));
                addressEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.extra.ADDRESS", ""));
            }
        } else {
            autoEnabled = savedInstanceState.getBoolean("auto_enabled");
            showPending = savedInstanceState.getBoolean("show_pending");
            // If the adapter is still off, enabling is requested again. If it turned on while no
            // receiver was registered, no STATE_ON will arrive, so the picker opens here.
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
        // Either field alone is enough; only both empty is refused, with a toast.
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
     * Opens the picker when the adapter reports STATE_ON and a picker is pending; other states and
     * actions are ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // ERROR is the fallback for a missing extra, so such an intent never counts as
                // STATE_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON && showPending) {
                    showPending = false;
                    new BluetoothDevicePickerDialog()
                            .show(FireGetBatteryLevel.this.getFragmentManager(),
                                    BluetoothDevicePickerDialog.DIALOG_TAG);
                }
            }
        }
    }
}
