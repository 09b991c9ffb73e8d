/*
 * Drives each plug-in edit screen through HostExample the way a host would: open it, optionally
 * with a saved bundle, fill fields or pick from dialogs, then save and inspect the returned intent
 * or the toast. The tests fix the validation each screen applies before it returns a result, how
 * saved bundles fill the fields again, how the blurb is cut, and which extras are added only when
 * the host's intent declares variable replacement and timeouts. The picker tests cover a bonded
 * device with no name, and the adapter state the picker changes across a rotation and a final
 * destroy.
 */
package com.zenrotro.valmenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;

import app.valmenix.command.AvrcpCommand;
import app.valmenix.command.BatteryLevelCommand;

import com.zenrotro.valmenix.ui.BluetoothDevicePickerDialog;
import com.zenrotro.valmenix.ui.FireDiscoveryActivity;
import com.zenrotro.valmenix.ui.FireForceConnect;
import com.zenrotro.valmenix.ui.FireGetBatteryLevel;
import com.zenrotro.valmenix.ui.FireMediaInfoActivity;
import com.zenrotro.valmenix.ui.HeadsetRouting;

import host.HostExample;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {

    /**
     * Prefix of the host's own extra keys, joined to the suffixes below.
     */
    private static final String TASKER = HostExample.TASKER;

    /**
     * Reads an EditText's current content by view id.
     */
    private static String text(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void dontSaveReturnsNoResult() {
        Activity screen = HostExample.edit(HeadsetRouting.class, null).get();

        // The don't-save item must finish the screen with RESULT_CANCELED and no result intent at
        // all.
        shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_dontsave);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void deviceScreensRefuseNeitherNameNorAddress() {
        // A null from save means the screen returned no result. Both device screens reject an
        // empty name and address with the same toast text.
        assertNull(HostExample.save(HostExample.edit(FireForceConnect.class, null).get()));
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next assertion cannot pass on the first screen's
        // message.
        ShadowToast.reset();
        assertNull(HostExample.save(HostExample.edit(FireGetBatteryLevel.class, null).get()));
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaStartNeedsAFieldAndPositiveNumbers() {
        Activity screen = HostExample.edit(FireMediaInfoActivity.class, null).get();
        // Empty form with no title and no duration, so nothing is saved.
        assertNull(HostExample.save(screen));

        type(screen, R.id.editTextTitle, "Song");
        // A zero duration is refused even with a title, so a positive value means strictly greater
        // than zero.
        type(screen, R.id.editTextDuration, "0");
        assertNull(HostExample.save(screen));

        type(screen, R.id.editTextDuration, "1000");
        // A negative track number is refused as well, even with a valid duration.
        type(screen, R.id.editTextTrackNumber, "-1");
        assertNull(HostExample.save(screen));

        type(screen, R.id.editTextTrackNumber, "2");
        // Once every value is valid, the track number is stored as the string "2", not as an int.
        assertEquals("2", HostExample.save(screen).getBundleExtra(JobsTest.BUNDLE).getString("com.zenrotro.valmenix.TRACK_NUMBER"));
    }

    @Test
    public void mediaNumberFieldsTakeAPickedVariableButNotText() {
        Activity screen = HostExample.edit(FireMediaInfoActivity.class, null).get();
        type(screen, R.id.editTextTitle, "Blue in Green");
        // The variable button opens a list dialog. Idling the main looper lets it show before item
        // 0 is clicked.
        screen.findViewById(R.id.imageButtonDurationVar).performClick();
        shadowMainLooper().idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Item 0 is %CARNAME, and the duration field accepts it even though it is not a number.
        assertEquals("%CARNAME", HostExample.save(screen).getBundleExtra(JobsTest.BUNDLE).getString("com.zenrotro.valmenix.DURATION"));

        Activity textScreen = HostExample.edit(FireMediaInfoActivity.class, null).get();
        type(textScreen, R.id.editTextTitle, "Blue in Green");
        // Free text that is neither a number nor a picked variable is rejected with the invalid
        // value toast.
        type(textScreen, R.id.editTextDuration, "five minutes");
        assertNull(HostExample.save(textScreen));
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaStopSavesWithoutFields() {
        Activity screen = HostExample.edit(FireMediaInfoActivity.class, null).get();
        ((Spinner) screen.findViewById(R.id.spinnerAction)).setSelection(1);

        // Spinner position 1 saves as STATE 1 even though the title and duration are empty, so
        // that state skips the field checks.
        assertEquals(1, HostExample.save(screen).getBundleExtra(JobsTest.BUNDLE).getInt("com.zenrotro.valmenix.STATE"));
    }

    @Test
    public void savedBundlesReopenIntoTheirFields() {
        // State 1 must come back as spinner position 1, and each string must return to its own
        // field.
        Bundle media = new AvrcpCommand.Builder().setTitle("Song").setDuration("1000").setTrackNumber("3").setState(1).build();
        Activity mediaScreen = HostExample.edit(FireMediaInfoActivity.class, media).get();
        assertEquals("Song", text(mediaScreen, R.id.editTextTitle));
        assertEquals("1000", text(mediaScreen, R.id.editTextDuration));
        assertEquals("3", text(mediaScreen, R.id.editTextTrackNumber));
        assertEquals(1, ((Spinner) mediaScreen.findViewById(R.id.spinnerAction)).getSelectedItemPosition());

        // The battery screen reloads both the name and the address from a bundle built by
        // createBundle.
        Activity batteryScreen = HostExample.edit(FireGetBatteryLevel.class, BatteryLevelCommand.createBundle("Car", "00:11:22:33:44:55")).get();
        assertEquals("Car", text(batteryScreen, R.id.editTextName));
        assertEquals("00:11:22:33:44:55", text(batteryScreen, R.id.editTextAddress));
    }

    @Test
    public void blurbIsCutAtTheMaximumLength() {
        Activity screen = HostExample.edit(FireForceConnect.class, null).get();
        // The name is long enough to push the blurb past the host's length limit.
        type(screen, R.id.editTextName, "A very long device name that goes on and on past the host's limit");

        String blurb = HostExample.save(screen).getStringExtra(HostExample.LOCALE + "extra.BLURB");

        // The blurb is cut to exactly 60 characters, keeping the action prefix and the start of
        // the name.
        assertEquals(60, blurb.length());
        assertTrue(blurb.startsWith("Connect A2DP (media audio): A very long"));
    }

    @Test
    public void hostVariablesReplaceKeysAndTimeoutFollowTheHostsCapabilities() {
        Activity screen = HostExample.edit(FireGetBatteryLevel.class, null).get();
        // The action bar subtitle shows the path of the host's setting that opened the screen.
        assertEquals("Tasks > Car > ValmeNix", screen.getActionBar().getSubtitle());
        screen.findViewById(R.id.imageButtonNameVar).performClick();
        shadowMainLooper().idle();
        // The variable list offers the host's variables: item 1 is %HEADSET, and item 0, clicked
        // next, is %CARNAME.
        assertEquals("%HEADSET", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1).toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("%CARNAME", text(screen, R.id.editTextName));

        // With a host that declares these capabilities, the name key is listed for replacement,
        // %btbattery is the first relevant variable, and a 60000 ms timeout is requested.
        Intent taking = HostExample.save(screen);
        assertEquals("com.zenrotro.valmenix.extra.NAME",
                taking.getBundleExtra(JobsTest.BUNDLE).getString(TASKER + "extras.VARIABLE_REPLACE_KEYS"));
        assertTrue(taking.getStringArrayExtra(TASKER + "RELEVANT_VARIABLES")[0].startsWith("%btbattery\n"));
        assertEquals(60000, taking.getIntExtra(TASKER + "extras.REQUESTED_TIMEOUT", 0));

        // An edit intent with only the action declares no host capabilities, so the same %CARNAME
        // value adds none of the three extras.
        Intent plain = new Intent(HostExample.LOCALE + "action.EDIT_SETTING");
        Activity plainScreen = Robolectric.buildActivity(FireGetBatteryLevel.class, plain).setup().get();
        type(plainScreen, R.id.editTextName, "%CARNAME");
        Intent notTaking = HostExample.save(plainScreen);
        assertFalse(notTaking.getBundleExtra(JobsTest.BUNDLE).containsKey(TASKER + "extras.VARIABLE_REPLACE_KEYS"));
        assertFalse(notTaking.hasExtra(TASKER + "RELEVANT_VARIABLES"));
        assertFalse(notTaking.hasExtra(TASKER + "extras.REQUESTED_TIMEOUT"));
    }

    @Test
    public void editScreenWithoutAnActionBarStillSaves() {
        // Registers an application icon for the host package before the screen starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(HostExample.HOST_PACKAGE, new ColorDrawable());
        ActivityController<HeadsetRouting> controller =
                Robolectric.buildActivity(HeadsetRouting.class, new Intent(HostExample.LOCALE + "action.EDIT_SETTING"));
        shadowOf(controller.get()).setCallingPackage(HostExample.HOST_PACKAGE);
        // FEATURE_NO_TITLE has to be requested before setup builds the window, which leaves the
        // screen without an action bar. The save must still produce a result.
        controller.get().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Activity screen = controller.setup().get();
        screen.openOptionsMenu();

        assertNull(screen.getActionBar());
        assertNotNull(HostExample.save(screen));
    }

    @Test
    public void pickerTakesAPairedDeviceWithoutAName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The bonded device has an address but no name set.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        Activity screen = HostExample.edit(FireForceConnect.class, null).get();
        screen.findViewById(R.id.imageButton).performClick();
        shadowMainLooper().idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // A missing name becomes an empty field rather than the text null, while the address is
        // still filled.
        assertEquals("", text(screen, R.id.editTextName));
        assertEquals("00:11:22:33:44:55", text(screen, R.id.editTextAddress));
    }

    @Test
    public void bluetoothTurnedOnForThePickerStaysOnThroughRotation() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Both screens that have a device picker run through the same checks.
        for (Class<? extends Activity> type : Arrays.asList(FireForceConnect.class, FireGetBatteryLevel.class)) {
            ActivityController<? extends Activity> screen = HostExample.edit(type, null);
            screen.get().findViewById(R.id.imageButton).performClick();
            // Broadcasts that the adapter reached STATE_ON after the picker button was pressed.
            // Idling the looper delivers the broadcast.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowMainLooper().idle();

            // recreate stands for a rotation: the picker dialog fragment must come back under its
            // tag, and the adapter must stay on.
            screen.recreate();
            assertNotNull(screen.get().getFragmentManager().findFragmentByTag(BluetoothDevicePickerDialog.DIALOG_TAG));
            assertTrue(type.getSimpleName(), adapter.isEnabled());

            // Destroying the screen for good turns the adapter off again, since the screen is what
            // turned it on.
            screen.destroy();
            assertFalse(adapter.isEnabled());
        }
    }

    @Test
    public void discoveryPolicyButtonKeepsThePolicyToAccept() {
        Activity screen = HostExample.edit(FireDiscoveryActivity.class, null).get();
        // The neutral button of the policy dialog starts a VIEW intent, and the dialog must still
        // be showing afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowMainLooper().idle();

        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
