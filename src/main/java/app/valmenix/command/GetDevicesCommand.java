/*
 * Builds and validates the request to list devices, which carries only the version and operation
 * keys. Any non-null Bundle is accepted.
 */
package app.valmenix.command;

import android.content.Context;
import android.os.Bundle;

import com.zenrotro.valmenix.misc.VersionUtils;

public class GetDevicesCommand implements Command {

  public static Bundle createBundle(Context context) {
    Bundle bundle = new Bundle();

    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", VersionUtils.getVersionCode(context));
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.GET_DEVICES.ordinal());

    return bundle;
  }

  @Override public boolean isValid(Bundle bundle) {
    return bundle != null;
  }

  @Override public Operation getOperation() {
    return Operation.GET_DEVICES;
  }
}
