/*
 * Builds and validates Bundles that ask for a battery level. createBundle writes the version, the
 * operation and whichever of name and address is non-empty. isValid later requires at least one of
 * them.
 */
package app.valmenix.command;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class BatteryLevelCommand implements Command {

  /**
   * When both name and address are null or empty, the result has only two keys and no identifier,
   * so isValid rejects it.
   */
  public static Bundle createBundle(String name, String address) {
    Bundle bundle = new Bundle();

    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 27);
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.GET_BATTERY_LEVEL.ordinal());

    if (!TextUtils.isEmpty(name)) {
      bundle.putString("com.zenrotro.valmenix.extra.NAME", name);
    }

    if (!TextUtils.isEmpty(address)) {
      bundle.putString("com.zenrotro.valmenix.extra.ADDRESS", address);
    }

    return bundle;
  }

  /**
   * Requires a name or an address; version, operation and one of them make three keys, so at least three
   * are required.
   */
  @Override public boolean isValid(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    // Keys are only checked for presence, not type. Any unrelated third key also counts toward the
    // size check.
    if (bundle.containsKey("com.zenrotro.valmenix.extra.NAME") || bundle.containsKey("com.zenrotro.valmenix.extra.ADDRESS")) {
      if (bundle.keySet().size() < 3) {
        Log.e("ValmeNix", "HeadsetVerifier: don't contain the right number of values " + bundle.keySet().size());
        return false;
      }
      return true;
    }
    Log.e("ValmeNix", "HeadsetVerifier: don't contain the values");
    return false;
  }

  @Override public Operation getOperation() {
    return Operation.GET_BATTERY_LEVEL;
  }
}
