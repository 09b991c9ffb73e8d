/*
 * Builds and validates the headset routing request, which carries a boolean status. createBundle
 * writes the version, operation and status keys. isValid requires the status key and at least
 * three keys in total.
 */
package app.valmenix.command;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.zenrotro.valmenix.misc.VersionUtils;

public class HeadsetRoutingCommand implements Command {

  public static Bundle createBundle(Context context, boolean status) {
    Bundle bundle = new Bundle();

    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", VersionUtils.getVersionCode(context));
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.HEADSET_ROUTING.ordinal());
    // The status is always written, so both true and false give a three-key Bundle that passes
    // isValid.
    bundle.putBoolean("com.zenrotro.valmenix.extra.STATUS", status);

    return bundle;
  }

  @Override public boolean isValid(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    // Only the presence of STATUS is checked. A non-boolean value under that key still passes.
    if (bundle.containsKey("com.zenrotro.valmenix.extra.STATUS")) {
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
    return Operation.HEADSET_ROUTING;
  }
}
