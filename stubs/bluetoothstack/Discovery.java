/*
 * Stand-in for the phone's Bluetooth stack: the discovery side. After startDiscovery it sends
 * ACTION_FOUND (device, name, RSSI) for each device in range and then ACTION_DISCOVERY_FINISHED,
 * as the stack would; Robolectric's adapter only records that discovery started.
 */
package bluetoothstack;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

public final class Discovery {

    private Discovery() {
    }

    /**
     * Reports each device with its RSSI; nothing while no discovery runs. Returns whether it ran.
     */
    public static boolean finish(Context context, Map<BluetoothDevice, Short> inRange) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            return false;
        }
        for (Map.Entry<BluetoothDevice, Short> entry : inRange.entrySet()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, entry.getKey())
                    .putExtra(BluetoothDevice.EXTRA_NAME, entry.getKey().getName())
                    .putExtra(BluetoothDevice.EXTRA_RSSI, entry.getValue()));
        }
        adapter.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return true;
    }
}
