/*
 * Runs a Bluetooth discovery scan in a foreground service and reports the devices found to every
 * caller that asked while the scan was running. onCreate registers a receiver for found-device and
 * discovery-finished broadcasts and schedules a 120 second timeout. Each START command checks
 * location permissions, starts discovery if none is running, and queues the caller's feedback
 * intent. When discovery finishes or the timeout fires, sendResults gives the collected list as
 * %btdevices with RESULT_OK to each queued feedback intent and the service stops. onDestroy then
 * cancels the timeout, unregisters the receiver and cancels discovery.
 */
package com.zenrotro.valmenix.services;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.valmenix.common.notification.NotificationChannels;
import app.valmenix.common.permission.PermissionHelper;

import com.zenrotro.valmenix.R;
import com.zenrotro.valmenix.misc.PluginExtrasHelper;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanService extends Service {
    
    private ScanResultReceiver deviceReceiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled for the whole life of this instance, so every queued caller gets the same list,
     * including devices found before it asked.
     */
    private ArrayList<String> devices = new ArrayList<>();
    /**
     * Only callers whose request succeeded are queued here to wait for the scan to end.
     */
    private List<Intent> feedbackIntents;
    private Handler handler;
    private Runnable timeoutTask;
    
    private class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When discovery ends before the timeout, all waiting callers are answered at once.
            if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                sendResults();
                stopSelf();
            } else if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // Entry format: name;address;rssi
                StringBuilder sb = new StringBuilder();
                
                // A device with no name or address and no RSSI still yields three fields:
                // "unknown;ff:ff:ff:ff:ff:ff;-9999".
                if (!TextUtils.isEmpty(device.getName())) {
                    sb.append(device.getName());
                } else {
                    sb.append("unknown");
                }
                
                sb.append(";");
                
                if (!TextUtils.isEmpty(device.getAddress())) {
                    sb.append(device.getAddress());
                } else {
                    sb.append("ff:ff:ff:ff:ff:ff");
                }
                
                // When the broadcast carries no RSSI, -9999 is written.
                sb.append(";").append(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -9999));
                
                devices.add(sb.toString());
            }
        }
    }
    
    /**
     * Runs after the 120 second limit, cancels the scan and sends whatever has been collected so far.
     */
    private class ScanTimeoutTask implements Runnable{
        @Override
        public void run() {
            bluetoothAdapter.cancelDiscovery();
            sendResults();
            stopSelf();
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void sendResults() {
        final Bundle extras = new Bundle();
        extras.putStringArrayList("%btdevices", devices);
        
        // With no queued callers nothing is sent; a failed request has already been answered
        // separately with code 2.
        for(Intent i : feedbackIntents) {
            PluginExtrasHelper.PluginVariableIntentHelper.sendResult(this, i,
                    Activity.RESULT_OK, extras);
        }
    }
    
    private void showForegroundNotification() {
        final NotificationChannels.Channel notificationChannel = NotificationChannels.Channel.ONGOING;
        NotificationChannels.createChannel(this, notificationChannel);
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
        mBuilder.setSmallIcon(R.drawable.ic_bluetooth);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.scan_in_progress));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setCategory(Notification.CATEGORY_SERVICE);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBuilder.setColor(getResources().getColor(R.color.accent, null));
        } else {
            mBuilder.setColor(getResources().getColor(R.color.accent));
        }
        
        // This service's foreground notification uses id 1, while AvrcpService uses 3.
        startForeground(1, mBuilder.build());
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceReceiver = new ScanResultReceiver();
        feedbackIntents = new ArrayList<>();
        
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before any START command arrives, so devices from a discovery that is already
        // running are collected too.
        registerReceiver(deviceReceiver, filter);
        
        handler = new Handler();
        timeoutTask = new ScanTimeoutTask();
        // The timeout counts from the creation of the service, not from each request, so a later
        // caller waits less than 120 seconds.
        handler.postDelayed(timeoutTask, 120000);
        
        showForegroundNotification();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback keeps a pending timeout from running against a destroyed service.
        handler.removeCallbacks(timeoutTask);
        unregisterReceiver(deviceReceiver);
        bluetoothAdapter.cancelDiscovery();
        stopForeground(true);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.zenrotro.valmenix.action.START".equals(intent.getAction())) {
            Intent feedbackIntent = intent.getParcelableExtra("com.zenrotro.valmenix.extra.FEEDBACK");
            boolean scanFailed = false;
            
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            
            // Discovery is only tried when coarse location is granted, and from Android Q also
            // background location; otherwise the request fails.
            if (!PermissionHelper.checkPermissions(this, permissions.toArray(new String[0]), R.string.tap_to_fix)) {
                scanFailed = true;
            } else if (!bluetoothAdapter.isDiscovering()) {
                scanFailed = !bluetoothAdapter.startDiscovery();
            }
            
            if(scanFailed) {
                // Only this caller receives result code 2, with no extras.
                PluginExtrasHelper.PluginVariableIntentHelper.sendResult(this, feedbackIntent,
                        2, null);
                // On failure the caller gets result 2 and is not queued; the service stays alive
                // only if earlier requesters are still waiting.
                if(feedbackIntents.size() == 0) {
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
                return Service.START_STICKY;
            }
            
            // A request without a feedback intent keeps the scan going but receives nothing.
            if(feedbackIntent != null)
                feedbackIntents.add(feedbackIntent);
            return Service.START_STICKY;
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
