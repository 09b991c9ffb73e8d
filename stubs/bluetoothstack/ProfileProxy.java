/*
 * Stand-in for the phone's Bluetooth stack: a profile proxy (headset, A2DP, ...) that keeps each
 * device's connection state. Robolectric's own proxies reach no stack; this one is handed to the
 * plug-in through the shadow adapter, which gives it to getProfileProxy callers until they close it.
 */
package bluetoothstack;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileProxy implements BluetoothProfile {

    private final Map<BluetoothDevice, Integer> states = new LinkedHashMap<>();

    /**
     * Makes a proxy for the profile and hands it to the adapter.
     */
    public static ProfileProxy install(int profile) {
        ProfileProxy proxy = new ProfileProxy();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, proxy);
        return proxy;
    }

    public void setConnectionState(BluetoothDevice device, int state) {
        states.put(device, state);
    }

    /**
     * Found by HelperService through getDeclaredMethod; false when the device is connected already.
     */
    public boolean connect(BluetoothDevice device) {
        if (getConnectionState(device) == STATE_CONNECTED) {
            return false;
        }
        states.put(device, STATE_CONNECTED);
        return true;
    }

    public boolean disconnect(BluetoothDevice device) {
        if (getConnectionState(device) == STATE_DISCONNECTED) {
            return false;
        }
        states.put(device, STATE_DISCONNECTED);
        return true;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        Integer state = states.get(device);
        return state == null ? STATE_DISCONNECTED : state;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return getDevicesMatchingConnectionStates(new int[] {STATE_CONNECTED});
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] wanted) {
        List<BluetoothDevice> result = new ArrayList<>();
        for (Map.Entry<BluetoothDevice, Integer> entry : states.entrySet()) {
            for (int state : wanted) {
                if (entry.getValue() == state) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }
}
