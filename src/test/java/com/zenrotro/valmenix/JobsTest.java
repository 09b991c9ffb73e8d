/*
 * Runs each plug-in job end to end: a screen is edited and saved through HostExample, the saved
 * bundle is fired or queried, and the test checks the system state or the host result that comes
 * back. Devices and profiles are set up first with HostExample.pair and ProfileProxy.install.
 * Asynchronous jobs are awaited on the returned Result before its completion code and variables
 * are read.
 */
package com.zenrotro.valmenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import bluetoothstack.Discovery;
import bluetoothstack.ProfileProxy;

import com.zenrotro.valmenix.services.AvrcpService;
import com.zenrotro.valmenix.ui.ButtonPressed;
import com.zenrotro.valmenix.ui.FireDiscoveryActivity;
import com.zenrotro.valmenix.ui.FireForceConnect;
import com.zenrotro.valmenix.ui.FireGetBatteryLevel;
import com.zenrotro.valmenix.ui.FireGetDevices;
import com.zenrotro.valmenix.ui.FireMediaInfoActivity;
import com.zenrotro.valmenix.ui.FireTetheringActivity;
import com.zenrotro.valmenix.ui.HeadsetRouting;
import com.zenrotro.valmenix.ui.SettingsActivity;

import host.HostExample;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test per job: the host's edit, the saved bundle fired, the services run, the host's result.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Host extra that carries the plug-in's saved bundle inside the result intent. EditRulesTest
     * reads it too.
     */
    static final String BUNDLE = HostExample.LOCALE + "extra.BUNDLE";

    /**
     * Fails at once when save returns null, so later steps do not end in a NullPointerException
     * instead.
     */
    static Bundle saved(Activity screen) {
        Intent result = HostExample.save(screen);
        assertNotNull("the screen returned no result", result);
        return result.getBundleExtra(BUNDLE);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void headsetRoutingTurnsScoAndCommunicationModeOn() {
        Activity screen = HostExample.edit(HeadsetRouting.class, null).get();
        ((Switch) screen.findViewById(R.id.switch1)).setChecked(true);

        // There is no await here: the audio mode and SCO state are checked as soon as fire
        // returns.
        HostExample.fire(saved(screen));

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void forceConnectConnectsThePickedDevice() throws Exception {
        // Pairs one named device. install(2) gives the adapter a proxy for profile 2 (A2DP) whose
        // connected devices are read back at the end.
        HostExample.pair("Car Kit/00:11:22:33:44:55");
        ProfileProxy a2dp = ProfileProxy.install(2);
        Activity screen = HostExample.edit(FireForceConnect.class, null).get();
        screen.findViewById(R.id.imageButton).performClick();
        shadowMainLooper().idle();
        // Item 0 of the picker is the only bonded device, and picking it fills the name and
        // address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        HostExample.Result result = HostExample.fire(saved(screen)).await();

        // The receiver answers 3 at once. The job's outcome arrives later as completion code -1,
        // which is Activity.RESULT_OK.
        assertEquals(3, result.resultCode);
        assertEquals(Integer.valueOf(-1), result.completionCode);
        assertEquals("Car Kit", a2dp.getConnectedDevices().get(0).getName());
    }

    @Test
    public void getDevicesListsDevicesConnectedOnAnyProfile() throws Exception {
        // Car Kit carries //2 and Phone //1 as a fourth field. Watch has none and is missing from
        // the expected map, so only devices with that field count as connected.
        HostExample.pair("Car Kit/00:11:22:33:44:55//2,Phone/AA:BB:CC:DD:EE:FF//1,Watch/12:34:56:78:9A:BC");

        HostExample.Result result = HostExample.fire(saved(HostExample.edit(FireGetDevices.class, null).get())).await();

        assertEquals(Integer.valueOf(-1), result.completionCode);
        Map<String, String> devices = new HashMap<>();
        // %btdevname and %btdevaddr are parallel lists, so index i in one pairs with index i in
        // the other.
        for (int i = 0; i < result.variables.getStringArrayList("%btdevname").size(); i++) {
            devices.put(result.variables.getStringArrayList("%btdevname").get(i), result.variables.getStringArrayList("%btdevaddr").get(i));
        }
        // Map equality ignores order, so the order of devices in the result does not matter.
        assertEquals(Map.of("Car Kit", "00:11:22:33:44:55", "Phone", "AA:BB:CC:DD:EE:FF"), devices);
    }

    @Test
    public void batteryLevelOfTheNamedDevice() throws Exception {
        // The third field is each device's battery reading: 80 for Car Kit and 30 for Phone.
        HostExample.pair("Car Kit/00:11:22:33:44:55/80,Phone/AA:BB:CC:DD:EE:FF/30");
        Activity screen = HostExample.edit(FireGetBatteryLevel.class, null).get();
        ((EditText) screen.findViewById(R.id.editTextName)).setText("Phone");

        HostExample.Result result = HostExample.fire(saved(screen)).await();

        assertEquals(Integer.valueOf(-1), result.completionCode);
        // The level of the device named Phone comes back as the string "30".
        assertEquals("30", result.variables.getString("%btbattery"));
    }

    @Test
    public void tetheringReportsTheFailureOfTheHiddenPanApiOnAndroid15() throws Exception {
        HostExample.pair("");
        // Spinner position 2 picks the action that goes through the hidden BluetoothPan API, which
        // fails under this SDK.
        Activity screen = HostExample.edit(FireTetheringActivity.class, null).get();
        ((Spinner) screen.findViewById(R.id.spinnerAction)).setSelection(2);

        HostExample.Result result = HostExample.fire(saved(screen)).await();

        // Completion code 2 marks the failure, and %errmsg names the class that failed.
        assertEquals(Integer.valueOf(2), result.completionCode);
        assertTrue(result.variables.getString("%errmsg").contains("BluetoothPan"));
    }

    @Test
    public void discoveryAfterThePolicyAndPermissionsSendsTheDevicesFound() throws Exception {
        HostExample.pair("");
        Activity screen = HostExample.edit(FireDiscoveryActivity.class, null).get();
        // Accepting the policy dialog makes the screen request permissions. The test grants
        // whatever was asked and replays the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Request code 1 and two zeros (PackageManager.PERMISSION_GRANTED) report both requested
        // permissions as granted.
        screen.onRequestPermissionsResult(1, asked, new int[] {0, 0});
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        shadowOf(speaker).setName("Speaker");

        HostExample.Result result = HostExample.fire(saved(screen));
        // Discovery.finish reports only while a discovery runs, so it must come after fire starts
        // the scan and before await. The RSSI of -60 is carried into the result.
        Discovery.finish(app(), Collections.singletonMap(speaker, (short) -60));
        result.await();

        assertEquals(Integer.valueOf(-1), result.completionCode);
        // Each found device becomes one string of name, address and RSSI joined by semicolons.
        assertEquals(Collections.singletonList("Speaker;11:22:33:44:55:66;-60"), result.variables.getStringArrayList("%btdevices"));
    }

    @Test
    public void mediaInfoReachesTheSessionUntilTheNotificationIsClosed() throws Exception {
        Activity screen = HostExample.edit(FireMediaInfoActivity.class, null).get();
        ((EditText) screen.findViewById(R.id.editTextTitle)).setText("Song");
        ((EditText) screen.findViewById(R.id.editTextDuration)).setText("180000");

        // The cast relies on AvrcpService being the first service the media job starts.
        AvrcpService service = (AvrcpService) HostExample.fire(saved(screen)).services.get(0);

        // The duration typed as 180000 reaches the session metadata as a long.
        MediaMetadataCompat metadata = HostExample.sessionMetadata(service);
        assertEquals("Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(180000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 3 is the media service's. Sending its first action's PendingIntent and
        // then idling must stop AvrcpService.
        Notification notification = shadowOf(notifications).getNotification(3);
        notification.actions[0].actionIntent.send();
        shadowMainLooper().idle();
        assertEquals(AvrcpService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voiceCommandSatisfiesTheButtonConditionWithItsNumber() {
        assertNotNull(saved(HostExample.edit(ButtonPressed.class, null).get()));

        Intent request = HostExample.pressButton(Intent.ACTION_VOICE_COMMAND);
        // The condition is queried with the pass-through bundle carried by the request that
        // pressButton returns.
        HostExample.Result result = HostExample.query(request.getBundleExtra(HostExample.TASKER + "extras.PASS_THROUGH_DATA"));

        // 16 is the satisfied condition result, and %btbuttonnum is "1" for the voice command
        // button.
        assertEquals(16, result.resultCode);
        assertEquals("1", result.variables.getString("%btbuttonnum"));
    }

    @Test
    public void launcherScreenSharesTheApp() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);

        // Clicking the first list item must start a chooser that wraps an ACTION_SEND intent.
        shadowOf(list).performItemClick(0);

        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
