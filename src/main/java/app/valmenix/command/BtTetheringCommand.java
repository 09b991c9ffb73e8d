/*
 * Builds and validates the Bluetooth tethering request. createBundle writes the version, the
 * operation and an int type. isValid demands the type key plus enough keys in total.
 */
package app.valmenix.command;

import android.os.Bundle;
import android.util.Log;

public class BtTetheringCommand implements Command {

  public static Bundle createBundle(int type) {
    Bundle bundle = new Bundle();

    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 27);
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.BT_TETHERING.ordinal());
    // TYPE is always written, so createBundle's result has exactly three keys and passes isValid.
    bundle.putInt("com.zenrotro.valmenix.extra.TYPE", type);

    return bundle;
  }

  @Override public boolean isValid(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    if (bundle.containsKey("com.zenrotro.valmenix.extra.TYPE")) {
      // The three keys are version, operation and type. A Bundle holding only TYPE and one other
      // key fails here.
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
    return Operation.BT_TETHERING;
  }

}
