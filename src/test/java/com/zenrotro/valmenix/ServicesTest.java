/*
 * Fires bundles built directly by the command classes, with no edit screen, and checks the failure
 * paths. A job ends with completion code 2, and often an %errmsg, when the device, reading,
 * Bluetooth state or permission it needs is missing. The tests also cover reading the tethering
 * state with Bluetooth off, the media stop state, and a button query with no data. The fire helper
 * awaits every job it runs, while the media and query tests call HostExample directly because they
 * read the services or the immediate result code.
 */
package com.zenrotro.valmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import app.valmenix.command.AvrcpCommand;
import app.valmenix.command.BatteryLevelCommand;
import app.valmenix.command.BtDiscoveryCommand;
import app.valmenix.command.BtTetheringCommand;
import app.valmenix.command.ForceConnectCommand;

import bluetoothstack.ProfileProxy;

import host.HostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The error paths of the services behind the fire, and the receivers' refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Waits for the job to finish so that completionCode and variables are set before the test
     * reads them.
     */
    private static HostExample.Result fire(Bundle bundle) throws InterruptedException {
        return HostExample.fire(bundle).await();
    }

    @Test
    public void forceConnectFailsWithoutAMatchingDeviceInAnotherState() throws Exception {
        HostExample.pair("Car Kit/00:11:22:33:44:55,Phone/AA:BB:CC:DD:EE:FF");
        ProfileProxy a2dp = ProfileProxy.install(2);

        // the host replaced the name's variable with nothing, so neither name nor address is left
        Bundle replaced = ForceConnectCommand.createBundle(app(), 0, 2, "%CARNAME", null);
        // The value is overwritten rather than passed to createBundle, because a bundle built with
        // neither name nor address fails verification before the service runs.
        replaced.putString("com.zenrotro.valmenix.extra.NAME", "");
        assertEquals(Integer.valueOf(2), fire(replaced).completionCode);

        // A name that matches no paired device fails as well.
        assertEquals(Integer.valueOf(2), fire(ForceConnectCommand.createBundle(app(), 0, 2, "Nobody", null)).completionCode);

        // The second install replaces the adapter's proxy with one where Car Kit is already
        // connected. connect then returns false, the job fails, and the first proxy stays empty.
        ProfileProxy.install(2).setConnectionState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                BluetoothProfile.STATE_CONNECTED);
        assertEquals(Integer.valueOf(2), fire(ForceConnectCommand.createBundle(app(), 0, 2, "Car Kit", null)).completionCode);
        assertTrue(a2dp.getConnectedDevices().isEmpty());
    }

    @Test
    public void batteryFailsWithoutAReading() throws Exception {
        HostExample.pair("Car Kit/00:11:22:33:44:55");

        // The pair string has no third field, so the device has no battery reading to return.
        assertEquals(Integer.valueOf(2), fire(BatteryLevelCommand.createBundle("Car Kit", "00:11:22:33:44:55")).completionCode);
    }

    @Test
    public void tetheringNeedsBluetoothOnExceptToReadTheState() throws Exception {
        // No pair call, so Bluetooth stays off: operation 0 fails with that message, while
        // operation 3, which reads the state, succeeds and returns "false".
        HostExample.Result on = fire(BtTetheringCommand.createBundle(0));
        assertEquals(Integer.valueOf(2), on.completionCode);
        assertEquals("Bluetooth is off", on.variables.getString("%errmsg"));

        HostExample.Result get = fire(BtTetheringCommand.createBundle(3));
        assertEquals(Integer.valueOf(-1), get.completionCode);
        assertEquals("false", get.variables.getString("%bttethering"));
    }

    @Test
    public void tetheringNeedsTheWriteSettingsGrant() throws Exception {
        HostExample.pair("");
        // pair("") gets past the Bluetooth-off check, and MODE_IGNORED for WRITE_SETTINGS makes
        // the grant check the one that fails.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);

        HostExample.Result result = fire(BtTetheringCommand.createBundle(3));

        assertEquals(Integer.valueOf(2), result.completionCode);
        assertEquals(app().getString(R.string.write_settings_error), result.variables.getString("%errmsg"));
    }

    @Test
    public void scanWithoutLocationPermissionsFailsAndAsksToFixThem() throws Exception {
        HostExample.pair("");

        HostExample.Result result = fire(BtDiscoveryCommand.createBundle(app()));

        assertEquals(Integer.valueOf(2), result.completionCode);
        // The scan service stops itself and posts notification 4, which asks for the missing
        // permissions.
        assertTrue(shadowOf(result.services.get(0)).isStoppedBySelf());
        Notification fix = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertEquals("Permissions are missing: tap to fix", fix.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void mediaStopStateEndsTheService() {
        // State 1 is the stop state. The service must stop itself without a title or duration.
        HostExample.Result result = HostExample.fire(new AvrcpCommand.Builder().setState(1).build());

        assertTrue(shadowOf(result.services.get(0)).isStoppedBySelf());
    }

    @Test
    public void buttonConditionIsUnsatisfiedWithoutPassThroughData() {
        // A null pass-through bundle answers 17, the unsatisfied result.
        assertEquals(17, HostExample.query(null).resultCode);
    }
}
