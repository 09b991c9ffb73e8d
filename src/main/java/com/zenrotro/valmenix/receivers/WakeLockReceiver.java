/*
 * Base class for the plugin receivers. Each receiver owns one CommandVerifier, and all of them
 * share one table of wake locks keyed by positive ids. startServiceWithWakeLock stamps an id into
 * the service intent, starts the service and holds a partial wake lock for at most 60 seconds.
 * releaseWakeLock, given an intent that carries that id, releases the lock and forgets it.
 * startBackgroundService starts a service in the same way but takes no wake lock.
 */
package com.zenrotro.valmenix.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import app.valmenix.command.CommandVerifier;

public abstract class WakeLockReceiver extends BroadcastReceiver {

	/**
	 * Shared across all instances and threads, and every access to it is made while holding its
	 * own monitor.
	 */
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>(); 
	/**
	 * Guarded by wakeLocks; it starts at 1 because 0 marks an intent without a lock.
	 */
	private static int nextWakeLockId = 1;
	protected CommandVerifier bundleValidator;
	
	public WakeLockReceiver(boolean forSettings) {
        bundleValidator = new CommandVerifier(forSettings);
    }
	
	public static boolean releaseWakeLock(final Intent intent) {
		// An intent without the extra reads as 0 and returns false, because no lock can belong to
		// it.
		final int wakeLockId = intent.getIntExtra("com.zenrotro.wakelockid", 0);
		if (0 != wakeLockId) {
			synchronized (wakeLocks) {
				final PowerManager.WakeLock wakeLock = wakeLocks.get(wakeLockId);
				if (null != wakeLock) {
					wakeLock.release();
					wakeLocks.remove(wakeLockId);
				}
				// True means the intent carried an id, even if its lock was already released or
				// was never stored because the service failed to start.
				return true;
			}
		}
		return false;
	}
	
	public static ComponentName startServiceWithWakeLock(final Context context, final Intent intent) {   
        synchronized (wakeLocks) {
            final int wakeLockId = nextWakeLockId;
            
            // Ids stay positive, 0 means no wake lock
            ++nextWakeLockId;
            // After Integer.MAX_VALUE the increment overflows to a negative number, and the
            // counter then restarts at 1.
            if (nextWakeLockId <= 0) {
                nextWakeLockId = 1;
            }
            
            intent.putExtra("com.zenrotro.wakelockid", wakeLockId);
            
            final ComponentName component;
            // From Android O, a service is started in the foreground unless the app is exempt from
            // battery optimizations; the same choice is made in startBackgroundService.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if(powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                    component = context.startService(intent); 
                } else {
                    component = context.startForegroundService(intent);
                }
            } else    {
                component = context.startService(intent);
            } 
            
            // A null component means no service was started, so no lock is taken and the id
            // already placed in the intent matches no entry.
            if (null == component) {
                return null;
            }
            
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + component.flattenToShortString());
            // Because the lock is not reference counted, a single release frees it; the 60 second
            // timeout ends it if releaseWakeLock is never called.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60000);
            
            wakeLocks.put(wakeLockId, wakeLock);
            
            return component;
        }
    }
	
	public void startBackgroundService(Context context, Intent serviceIntent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }
        } else {
            context.startService(serviceIntent);
        }
    }
}
