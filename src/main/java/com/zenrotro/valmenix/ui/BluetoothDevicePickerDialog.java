/*
 * Shows the bonded Bluetooth devices in a non-cancelable list and reports the picked name and
 * address to the hosting activity. Names and addresses live in two parallel arrays. On first
 * creation onCreateDialog fills them from the default adapter; on recreation it reads them from
 * the saved state, which onSaveInstanceState writes under the same keys, so the dialog shows the
 * same list.
 */
package com.zenrotro.valmenix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.valmenix.R;

import java.util.Set;

public class BluetoothDevicePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Parallel to itemAddresses: entry i of each belongs to the same device, and the click index
     * selects both.
     */
    private CharSequence[] itemNames;
    private String[] itemAddresses;
    public static final String DIALOG_TAG = BluetoothDevicePickerDialog.class.getName();

    public interface DeviceSelectedListener {
        void onDeviceSelected(String deviceName, String deviceAddress);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        DeviceSelectedListener listener;

        // The activity must implement DeviceSelectedListener; if it does not, the click reports
        // nothing.
        try {
            listener = (DeviceSelectedListener)this.getActivity();
        }
        catch (ClassCastException e) {
            return;
        }

        listener.onDeviceSelected(this.itemNames[which].toString(), this.itemAddresses[which]);

        this.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.autodetect_devices);
        // Back and outside touches do not close it, so it closes only through Cancel or a pick.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BluetoothDevicePickerDialog.this.dismiss();
            }
        });

        // On recreation the lists come from the bundle rather than a new adapter query; a missing
        // key yields null and an empty list.
        if (savedInstanceState != null)
        {
            itemNames = savedInstanceState.getCharSequenceArray("names");
            itemAddresses = savedInstanceState.getStringArray("addresses");

            builder.setItems(itemNames, this);
        }
        else {

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                // With no adapter or no bonded devices, no items are set and the arrays stay null,
                // leaving only the title and Cancel.
                if (devices != null && devices.size() > 0)
                {
                    itemNames = new CharSequence[devices.size()];
                    itemAddresses = new String[devices.size()];

                    int counter = 0;
                    for (BluetoothDevice device: devices)
                    {
                        // getName can be null for some devices; the entry then shows no label
                        // and picking it fills in the address alone.
                        itemNames[counter] = device.getName() == null ? "" : device.getName();
                        itemAddresses[counter] = device.getAddress();
                        counter++;
                    }
                    builder.setItems(itemNames, this);
                }
            }
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Skipped when the arrays are null, so a recreated empty dialog stays empty.
        if (itemNames != null && itemAddresses != null) {
            outState.putCharSequenceArray("names", itemNames);
            outState.putStringArray("addresses", itemAddresses);
        }
        super.onSaveInstanceState(outState);
    }
}
