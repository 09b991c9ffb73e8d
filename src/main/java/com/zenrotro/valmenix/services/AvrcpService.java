/*
 * Publishes track information from the plugin's settings bundle through a MediaSessionCompat while
 * running as a foreground service with a media-style notification. onCreate opens the session and
 * goes foreground with a plain notification. Each start command rebuilds the metadata and playback
 * state from the bundle and replaces notification 3 with one tied to the session token. A state of
 * 1 stops the service, and onDestroy releases the session.
 */
package com.zenrotro.valmenix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import app.valmenix.common.notification.NotificationChannels;

import androidx.core.content.ContextCompat;

import com.zenrotro.valmenix.R;
import com.zenrotro.valmenix.receivers.NotificationReceiver;

public class AvrcpService extends Service {
	
	private NotificationManager notificationManager;
	/**
	 * Rebuilt by buildNotification and read straight afterwards by startForeground or notify.
	 */
	private Notification notification;
	
	private MediaSessionCompat mediaSession;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void updateMediaSession(Bundle data) {
		// A start intent without the DATA bundle leaves the session and the notification
		// unchanged.
		if(data == null)
			return;
		
		String title = data.getString("com.zenrotro.valmenix.TITLE");
		String artist = data.getString("com.zenrotro.valmenix.ARTIST");
		String album = data.getString("com.zenrotro.valmenix.ALBUM");
		// -1 marks a value that is missing or not a whole number; only positive values reach the
		// metadata, so 0 is dropped as well.
		long duration = -1, trackNumber = -1;
		try {
			// Both values arrive as strings: "180000" becomes 180000, while an absent key gives ""
			// and Long.parseLong throws, which leaves -1.
			duration = Long.parseLong(data.getString("com.zenrotro.valmenix.DURATION", ""));
		} catch(NumberFormatException e) {}
		try {
			trackNumber = Long.parseLong(data.getString("com.zenrotro.valmenix.TRACK_NUMBER", ""));
		} catch(NumberFormatException e) {}
		int state = data.getInt("com.zenrotro.valmenix.STATE");
		
		MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
		if(title != null)
			metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
		if(artist != null)
			metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
		if(album != null)
			metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
		if(duration > 0)
			metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		if(trackNumber > 0)
			metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber);
		mediaSession.setMetadata(metadata.build());
		
		// Only state 0 counts as playing, and a missing state reads as 0, so it is shown as
		// playing; any other value is shown as stopped.
		int newState = state == 0 ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_STOPPED;
		
		// Position 0 and speed 1 are reported with the current elapsed time, and only the play
		// action is advertised.
		mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY).setState(newState, 0, 1, SystemClock.elapsedRealtime()).build());
		
		buildNotification(mediaSession.getSessionToken());
		// Id 3 matches the startForeground call, so this replaces the foreground notification
		// instead of adding another one.
		notificationManager.notify(3, notification);
		// A stopped state also ends the service
		if(state == 1) {
			stopSelf();
		}
	}
	
	private void buildNotification(MediaSessionCompat.Token token) {
		// With request code 0 and FLAG_UPDATE_CURRENT, every rebuild reuses the same pending
		// broadcast to NotificationReceiver, which stops this service.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		
		final NotificationChannels.Channel notificationChannel = NotificationChannels.Channel.ONGOING;
        NotificationChannels.createChannel(this, notificationChannel);
        
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
		mBuilder.setSmallIcon(R.drawable.ic_bluetooth);
		mBuilder.setContentTitle(getString(R.string.app_name));
		mBuilder.setContentText(getString(R.string.media_service));
		mBuilder.setColor(ContextCompat.getColor(this, R.color.accent));
		mBuilder.setOngoing(true);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_foreground));
		mBuilder.setShowWhen(false);
		mBuilder.setColorized(true);
		mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		mBuilder.addAction(R.drawable.ic_close, getString(R.string.close), deleteIntent);
		mBuilder.setCategory(Notification.CATEGORY_SERVICE);
		// onCreate passes null, so the first notification has no media style; compact view index 0
		// shows the close action, the only action added.
		if(token != null) {
			androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
			style.setMediaSession(token);
			style.setShowActionsInCompactView(0);
			mBuilder.setStyle(style);
		}
		notification = mBuilder.build();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		
		
		mediaSession = new MediaSessionCompat(this, "ValmeNixMediaSession");
		mediaSession.setActive(true);
		
		// startForeground needs the notification field already built, so this call must come
		// first.
		buildNotification(null);
		startForeground(3, notification);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The session is released however the stop came about: state 1, the close action or the
		// system.
		mediaSession.release();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			Bundle data = intent.getBundleExtra("com.zenrotro.casttask.extra.DATA");
			updateMediaSession(data);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
