package app.valmenix.command;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Guards the extras that the host sends before they are read: extras that can't be unparceled, for
 * example a class the plug-in can't load, are dropped instead of throwing later.
 */
public final class PluginArgumentsHelper {

  private PluginArgumentsHelper() {
  }

  /**
   * Returns true when the intent's extras had to be dropped.
   */
  public static boolean validateIntent(Intent intent) {
    if (intent == null) {
      return false;
    }
    try {
      // Reading any key unparcels the extras
      intent.hasExtra(null);
      return false;
    } catch (RuntimeException e) {
      Log.e("ValmeNix", "intent extras could not be read", e);
      intent.replaceExtras((Bundle) null);
      return true;
    }
  }

  /**
   * Returns true when the bundle's content had to be dropped.
   */
  public static boolean validateBundle(Bundle bundle) {
    if (bundle == null) {
      return false;
    }
    try {
      bundle.containsKey(null);
      return false;
    } catch (RuntimeException e) {
      Log.e("ValmeNix", "bundle could not be read", e);
      bundle.clear();
      return true;
    }
  }
}
