/*
 * Routes an incoming Bundle to the Command registered for its operation. verify rejects null input
 * and checks that the operation and version keys exist and that the version is an int. It then
 * reads the operation ordinal and hands the Bundle to the matching Command's isValid. Which
 * commands exist depends on the constructor flag.
 */
package app.valmenix.command;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

public final class CommandVerifier {

  /**
   * key: operation ordinal
   * value: verifier
   */
  private SparseArray<Command> verifiers = new SparseArray<>();

  /**
   * The settings' verifier registers every Bluetooth command. Otherwise only button intercept is
   * accepted, and other operations fail lookup.
   */
  public CommandVerifier(boolean forSettings) {
    if (forSettings) {
      Command command = new HeadsetRoutingCommand();
      // Keyed by ordinal, matching the int each createBundle writes under the operation key.
      verifiers.put(command.getOperation().ordinal(), command);

      command = new GetDevicesCommand();
      verifiers.put(command.getOperation().ordinal(), command);

      command = new ForceConnectCommand();
      verifiers.put(command.getOperation().ordinal(), command);

      command = new BtDiscoveryCommand();
      verifiers.put(command.getOperation().ordinal(), command);

      command = new BtTetheringCommand();
      verifiers.put(command.getOperation().ordinal(), command);

      command = new BatteryLevelCommand();
      verifiers.put(command.getOperation().ordinal(), command);

      command = new AvrcpCommand();
      verifiers.put(command.getOperation().ordinal(), command);
    } else {
      Command command = new ButtonInterceptCommand();
      verifiers.put(command.getOperation().ordinal(), command);
    }
  }

  public boolean verify(Bundle bundle) {
    if (bundle == null) {
      return false;
    }

    if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.OPERATION")) {
      Log.e("ValmeNix", "bundle must contain operation type");
      return false;
    }

    if (!bundle.containsKey("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE")) {
      Log.e("ValmeNix", String.format("bundle must contain extra %s", "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE"));
      return false;
    } else {
      // Differing results for two defaults mean the extra is not an int
      if (!(bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 0) ==
          bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 1))) {
        // For example, a stored int 27 reads as 27 both times, while a String extra reads as 0 and
        // then 1 and lands here.
        Log.e("ValmeNix", String.format("bundle extra %s appears to be the wrong type.  It must be an int",
            "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE"));
        return false;
      }
    }

    // The -1 default also covers an operation extra of the wrong type, because Bundle.getInt
    // returns the default then.
    int type = bundle.getInt("com.zenrotro.notificationlistener.extra.OPERATION", -1);
    if (type == -1) {
      Log.e("ValmeNix", "no verifier found");
      return false;
    }

    // SparseArray returns null for an unregistered key. For example, with forSettings false only
    // BT_BUTTON_INTERCEPT (1) is present, so AVRCP (7) fails here.
    Command command = verifiers.get(type);
    if (command == null) {
      Log.e("ValmeNix", "no verifier found for type " + type);
      return false;
    }

    return command.isValid(bundle);
  }
}
