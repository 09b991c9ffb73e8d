/*
 * Promotes a Service to the foreground with an ongoing notification described by a
 * NotificationConfig, and demotes it later. start and stop bracket the service's lifetime, and
 * stop acts only if start actually called startForeground, as recorded in foregroundStarted. Both
 * do nothing below Android O. Promotion is also skipped when the app ignores battery
 * optimizations. The service is held through a WeakReference, and the helper itself serves as the
 * Context for notification building.
 */
package com.zenrotro.valmenix.services;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.valmenix.common.notification.NotificationChannels;

import com.zenrotro.valmenix.R;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public class ForegroundServiceHelper extends ContextWrapper {

    /**
     * Holds resource ids only; the title and text strings are resolved against whatever Context is
     * passed when the notification is built.
     */
    protected static class NotificationConfig {

        private int iconRes;
        private int titleRes;
        private int textRes;

        private int notificationId;

        public NotificationConfig(int iconRes, int titleRes, int textRes, int notificationId) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.notificationId = notificationId;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public String getText(Context context) {
            return context.getString(textRes);
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }
    }

    /**
     * Set only after a successful startForeground, so stop never demotes a service this helper did
     * not promote.
     */
    private boolean foregroundStarted;

    /**
     * Weakly held, so the helper does not keep a destroyed service reachable.
     */
    private WeakReference<Service> serviceRef;
    private NotificationConfig config;

    public ForegroundServiceHelper(Service service, NotificationConfig config) {
        super(service);
        this.config = config;
        this.serviceRef = new WeakReference<>(service);
    }

    private void promoteToForeground() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // When the app ignores battery optimizations, no notification is posted and
            // foregroundStarted stays false.
            if(pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()) == true) return;

            final NotificationChannels.Channel channel = NotificationChannels.Channel.ONGOING;
            // The channel is created before the builder references its id, because notifications
            // need a channel from Android O on.
            NotificationChannels.createChannel(this, channel);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel.getId())
                    .setSmallIcon(config.getIconRes())
                    .setContentTitle(config.getTitle(this))
                    .setContentText(config.getText(this))
                    .setColor(ContextCompat.getColor(this, R.color.accent))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(config.getText(this)))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE);

            Service service = serviceRef.get();

            if (service != null) {
                service.startForeground(config.getNotificationId(), builder.build());
                foregroundStarted = true;
            }
        }
    }

    public void start() {
        promoteToForeground();
    }

    public void stop() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Service service = serviceRef.get();
            // Passing true also removes the ongoing notification.
            if (service != null && foregroundStarted) service.stopForeground(true);
        }
    }

}
