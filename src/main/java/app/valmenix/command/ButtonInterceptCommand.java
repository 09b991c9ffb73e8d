/*
 * Builds and validates the button intercept request, which has no extras. This is the only command
 * registered when CommandVerifier is built with forSettings false.
 */
package app.valmenix.command;

import android.content.Context;
import android.os.Bundle;

import com.zenrotro.valmenix.misc.VersionUtils;

public class ButtonInterceptCommand implements Command {

  public static Bundle createBundle(Context context) {
    Bundle bundle = new Bundle();
    bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", VersionUtils.getVersionCode(context));
    bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.BT_BUTTON_INTERCEPT.ordinal());

    return bundle;
  }

  @Override public Operation getOperation() {
    return Operation.BT_BUTTON_INTERCEPT;
  }

  @Override public boolean isValid(Bundle bundle) {
    return bundle != null;
  }
}
