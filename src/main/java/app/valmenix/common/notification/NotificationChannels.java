/*
 * Names the app's notification channels and registers one with the system where the platform needs
 * it. Callers pass a Channel both to createChannel and, by its id, to a notification builder, as
 * PermissionHelper does.
 */
package app.valmenix.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.zenrotro.valmenix.R;

public final class NotificationChannels {

  public enum Channel {
    /**
     * The id doubles as the channel id that notification builders are given.
     */
    ONGOING("ongoing", R.string.channel_ongoing);

    private final String id;
    /**
     * Resolved only in createChannel, so the channel's name follows the current locale.
     */
    private final int nameRes;

    Channel(String id, int nameRes) {
      this.id = id;
      this.nameRes = nameRes;
    }

    public String getId() {
      return id;
    }
  }

  private NotificationChannels() {
  }

  /**
   * Notifications need a channel from Android O on; below it this does nothing.
   */
  public static void createChannel(Context context, Channel channel) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // IMPORTANCE_MIN. Creating a channel whose id already exists doesn't add a second channel,
      // so calling this before each notification is harmless.
      manager.createNotificationChannel(new NotificationChannel(channel.getId(),
          context.getString(channel.nameRes), NotificationManager.IMPORTANCE_MIN));
    }
  }
}
