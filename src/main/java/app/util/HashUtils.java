/*
 * Combines any number of values into one hash. On KitKat and later it uses Objects.hash, and
 * before that it uses Arrays.hashCode; both give the same hash for the same array.
 */
package app.util;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class HashUtils {

  public static int hash(Object... values) {
    int hash;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      hash = Objects.hash(values);
    } else {
      hash = Arrays.hashCode(values);
    }

    return hash;
  }
}
