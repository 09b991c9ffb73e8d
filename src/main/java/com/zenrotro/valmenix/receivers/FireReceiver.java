/*
 * Handles the plugin fire-setting broadcast: once the action and the settings bundle pass their
 * checks, the stored operation index is turned into work. Discovery and the media publisher are
 * started through startBackgroundService, force connect, tethering, device listing and battery
 * level go to HelperService through startServiceWithWakeLock, and headset routing is done inline
 * on the AudioManager. For an ordered broadcast the receiver sets result code 3 and passes the
 * original intent along as feedback, so the answer is delivered later by the started service
 * rather than by this receiver.
 */
package com.zenrotro.valmenix.receivers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import app.valmenix.command.ForceConnectCommand;
import app.valmenix.command.Operation;
import app.valmenix.command.PluginArgumentsHelper;

import com.zenrotro.valmenix.services.AvrcpService;
import com.zenrotro.valmenix.services.BluetoothScanService;
import com.zenrotro.valmenix.services.HelperService;

import java.util.Locale;

public class FireReceiver extends WakeLockReceiver {
    
    public FireReceiver() {
        // True is passed on to CommandVerifier as its forSettings flag.
        super(true);
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is logged and dropped before the bundle is read.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
        {
            Log.e("ValmeNix", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        PluginArgumentsHelper.validateIntent(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginArgumentsHelper.validateBundle(bundle);
        
        // bundleValidator was built in settings mode by the constructor; when it rejects the
        // bundle nothing is started and no result code is set here.
        if(bundleValidator.verify(bundle)) {
            int operationIndex = bundle.getInt("com.zenrotro.notificationlistener.extra.OPERATION");
            // The stored int is read as an ordinal of Operation, so the saved value and the enum's
            // declaration order must stay in step: 0 picks the first constant declared.
            Operation operation = Operation.values()[operationIndex];
            Intent serviceIntent;
            switch(operation) {
                case AVRCP:
                    serviceIntent = new Intent(context, AvrcpService.class);
                    // The whole settings bundle is forwarded, and AvrcpService reads the track
                    // fields and the state from it.
                    serviceIntent.putExtra("com.zenrotro.casttask.extra.DATA", bundle);
                    startBackgroundService(context, serviceIntent);
                    break;
                case FORCE_CONNECT:
                    int type = bundle.getInt("com.zenrotro.valmenix.extra.TYPE");
                    // With no stored profile, the entry under key 2 of ForceConnectCommand.profileIds
                    // (A2DP) is used.
                    int profile = bundle.getInt("com.zenrotro.valmenix.extra.PROFILE", ForceConnectCommand.profileIds.get(2));
                    String deviceName = bundle.getString("com.zenrotro.valmenix.extra.NAME");
                    String address = bundle.getString("com.zenrotro.valmenix.extra.ADDRESS");
                    
                    // Only an ordered broadcast can carry a result back, so only then is the
                    // original intent handed over for feedback; null tells the helper service
                    // there is no one to answer.
                    if(isOrderedBroadcast()) {
                        // The result is reported later through the feedback intent
                        setResultCode(3);
                        startServiceWithWakeLock(context, HelperService.createForceConnectIntent(context, type, profile, deviceName,
                                address, intent));
                    } else {
                        startServiceWithWakeLock(context, HelperService.createForceConnectIntent(context, type, profile, deviceName,
                                address, null));
                    }
                    
                    break;
                case BT_TETHERING:
                    int action = bundle.getInt("com.zenrotro.valmenix.extra.TYPE");
                    if(isOrderedBroadcast()) {
                        setResultCode(3);
                    }
                    // Unlike force connect, the original intent goes to the helper even when the
                    // broadcast is not ordered.
                    startServiceWithWakeLock(context, HelperService.createTetheringIntent(context, action, intent));
                    break;
                 case GET_DEVICES:
                     // The device list can only be returned through an ordered broadcast, so a
                     // plain broadcast is ignored.
                     if (!isOrderedBroadcast()) return;
                     setResultCode(3);
                     startServiceWithWakeLock(context, HelperService.createGetDevicesIntent(context, intent));
                     break;
                 case HEADSET_ROUTING:
                     boolean useHeadset = bundle.getBoolean("com.zenrotro.valmenix.extra.STATUS");
                     final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                     if(audioManager == null) break;
                     try {
                         // Switching on routes audio to SCO before the mode changes to
                         // in-communication, and switching off undoes the same steps in reverse
                         // order.
                         if(useHeadset) {
                             audioManager.setBluetoothScoOn(true);
                             audioManager.startBluetoothSco();
                             audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                         } else {
                             audioManager.setMode(AudioManager.MODE_NORMAL);
                             audioManager.stopBluetoothSco();
                             audioManager.setBluetoothScoOn(false);
                         }
                     } catch (final Exception e) {
                         //Ignore
                     }
                     break;
                 case GET_BATTERY_LEVEL:
                     // As with device listing, the battery query needs an ordered broadcast to
                     // report back.
                     if (!isOrderedBroadcast()) return;
                     setResultCode(3);
                     startServiceWithWakeLock(context, HelperService.createBatteryLevelIntent(context,
                             bundle.getString("com.zenrotro.valmenix.extra.NAME"), bundle.getString("com.zenrotro.valmenix.extra.ADDRESS"),
                             intent));
                     break;
                 case BT_DISCOVERY:
                     if (!isOrderedBroadcast()) return;
                     setResultCode(3);
                     // The START action is what makes BluetoothScanService accept the request, and
                     // the FEEDBACK extra is where it later sends the scan result.
                     serviceIntent = new Intent(context, BluetoothScanService.class);
                     serviceIntent.setAction("com.zenrotro.valmenix.action.START");
                     serviceIntent.putExtra("com.zenrotro.valmenix.extra.FEEDBACK", intent);
                     // Started without a wake lock, so no wake lock id is put into this intent.
                     startBackgroundService(context, serviceIntent);
                     break;
            }
        }
    }
}
