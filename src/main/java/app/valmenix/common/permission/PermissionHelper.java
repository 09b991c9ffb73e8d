/*
 * Checks runtime permissions in two ways, both built on missing, which keeps every permission not
 * yet granted. From a context without a screen, checkPermissions posts a notification that opens
 * the app's details settings. From an activity, requestIfMissing starts the system prompt for the
 * missing ones only.
 */
package app.valmenix.common.permission;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.valmenix.common.notification.NotificationChannels;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PermissionHelper {

  private final Activity activity;

  public PermissionHelper(Activity activity) {
    this.activity = activity;
  }

  /**
   * Keeps input order; an empty input gives an empty list, which callers treat as all granted.
   */
  private static List<String> missing(Context context, Iterable<String> permissions) {
    List<String> result = new ArrayList<>();
    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        result.add(permission);
      }
    }
    return result;
  }

  /**
   * True when all are granted; else shows a notification with the given text that opens the
   * app's settings, and returns false.
   */
  public static boolean checkPermissions(Context context, String[] permissions, int textRes) {
    if (missing(context, Arrays.asList(permissions)).isEmpty()) {
      return true;
    }
    // NEW_TASK is needed because the activity is launched from a notification, outside any
    // existing task.
    Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    NotificationChannels.Channel channel = NotificationChannels.Channel.ONGOING;
    // The channel is created before the notification is posted, since from Android O on a
    // notification needs an existing channel.
    NotificationChannels.createChannel(context, channel);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel.getId())
        .setSmallIcon(R.drawable.ic_bluetooth)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(context.getString(textRes))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_UPDATE_CURRENT));
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // A fixed id, so a second missing-permission notice replaces the first instead of stacking.
    manager.notify(4, builder.build());
    return false;
  }

  /**
   * True when all are granted; else requests the missing ones with the request code and returns
   * false, and the answer arrives in the activity's onRequestPermissionsResult.
   */
  public boolean requestIfMissing(Map<String, Integer> permissions, int requestCode) {
    // Only the map's keys are checked; its Integer values play no part here.
    List<String> missing = missing(activity, permissions.keySet());
    if (missing.isEmpty()) {
      return true;
    }
    ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    return false;
  }
}
