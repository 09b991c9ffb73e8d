/*
 * Builds and validates force-connect requests and maps small local profile codes to
 * BluetoothProfile constants. The static block fills that map once when the class loads, reading
 * non-public constants by reflection. createBundle writes type, profile and an optional name and
 * address. isValid requires type plus a name or an address.
 */
package app.valmenix.command;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.zenrotro.valmenix.misc.VersionUtils;

public class ForceConnectCommand implements Command {

  /**
   * Keys 1 and 2 are always present. Keys 3 to 6 exist only where the reflected field could be
   * read, and a lookup of a missing key returns SparseIntArray's default 0.
   */
  public static final SparseIntArray profileIds = new SparseIntArray();

  static {
    profileIds.put(1, BluetoothProfile.HEADSET);
    profileIds.put(2, BluetoothProfile.A2DP);

    // Hidden profile constants are read by reflection; missing ones are skipped
    try {
      // get(null) reads a static field. Any failure, whether a missing field, denied access or a
      // wrong type, is swallowed, so that key is simply not added.
      int profile = (Integer) BluetoothProfile.class.getDeclaredField("INPUT_DEVICE").get(null);
      profileIds.put(3, profile);
    } catch (Exception e) {
    }

    try {
      int profile = (Integer) BluetoothProfile.class.getDeclaredField("PAN").get(null);
      profileIds.put(4, profile);
    } catch (Exception e) {
    }

    try {
      int profile = (Integer) BluetoothProfile.class.getDeclaredField("PBAP_CLIENT").get(null);
      profileIds.put(5, profile);
    } catch (Exception e) {
    }

    try {
      int profile = (Integer) BluetoothProfile.class.getDeclaredField("MAP_CLIENT").get(null);
      profileIds.put(6, profile);
    } catch (Exception e) {
    }
  }

  /**
   * type and profile are always written. An empty name and a non-empty address therefore give five
   * keys: version, operation, type, profile and address.
   */
  public static Bundle createBundle(Context context, int type, int profile, String name, String address) {
    Bundle bundle = new Bundle();
    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", VersionUtils.getVersionCode(context));
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.FORCE_CONNECT.ordinal());
    bundle.putInt("com.zenrotro.valmenix.extra.TYPE", type);
    bundle.putInt("com.zenrotro.valmenix.extra.PROFILE", profile);

    if (!TextUtils.isEmpty(name)) {
      bundle.putString("com.zenrotro.valmenix.extra.NAME", name);
    }

    if (!TextUtils.isEmpty(address)) {
      bundle.putString("com.zenrotro.valmenix.extra.ADDRESS", address);
    }

    return bundle;
  }

  @Override public boolean isValid(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    // PROFILE is not among the checked keys. Only TYPE plus NAME or ADDRESS is demanded.
    if (bundle.containsKey("com.zenrotro.valmenix.extra.TYPE") &&
        (bundle.containsKey("com.zenrotro.valmenix.extra.NAME") || bundle.containsKey("com.zenrotro.valmenix.extra.ADDRESS"))) {
      // Four is the minimum of version, operation, type and one identifier. createBundle's output
      // always meets it once a name or address is given.
      if (bundle.keySet().size() < 4) {
        Log.e("ValmeNix", "HeadsetVerifier: don't contain the right number of values " + bundle.keySet().size());
        return false;
      }
      return true;
    }
    Log.e("ValmeNix", "HeadsetVerifier: don't contain the values");
    return false;
  }

  @Override public Operation getOperation() {
    return Operation.FORCE_CONNECT;
  }
}
