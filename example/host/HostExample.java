/*
 * Plays the automation host's part, and no more, for one job of the plug-in under Robolectric:
 *   mvn -B -q test -Dtest=HostExample -Dexample.job=<edit|fire|button|app> [-Dexample.<input>=...]
 * The README lists the inputs. The tests drive the plug-in through the same host calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.media.MediaMetadataCompat;
import android.widget.ListView;

import app.valmenix.command.AvrcpCommand;
import app.valmenix.command.BatteryLevelCommand;
import app.valmenix.command.BtDiscoveryCommand;
import app.valmenix.command.BtTetheringCommand;
import app.valmenix.command.ButtonInterceptCommand;
import app.valmenix.command.ForceConnectCommand;
import app.valmenix.command.GetDevicesCommand;
import app.valmenix.command.HeadsetRoutingCommand;

import bluetoothstack.Discovery;
import bluetoothstack.ProfileProxy;

import com.zenrotro.valmenix.R;
import com.zenrotro.valmenix.receivers.FireReceiver;
import com.zenrotro.valmenix.receivers.QueryReceiver;
import com.zenrotro.valmenix.services.AvrcpService;
import com.zenrotro.valmenix.ui.ButtonPressed;
import com.zenrotro.valmenix.ui.MediaActivity;
import com.zenrotro.valmenix.ui.SettingsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A single Robolectric test, run, stands in for the host for one job. It reads its inputs from
 * example.* system properties and pairs shadow Bluetooth devices for every job. It then opens an
 * edit screen, fires a setting, presses a media button and queries the condition, or walks the
 * settings screen, and prints what it sees. The static helpers share the one Robolectric
 * application, so broadcasts, receivers and started services they record all live on its shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Set as the calling package of each edit screen before setup, so the screen sees this package
     * as its caller from onCreate on.
     */
    public static final String HOST_PACKAGE = "net.dinglisch.android.taskerm";
    /**
     * Prefix for the protocol's actions and extras; callers append "action." or "extra.", so
     * LOCALE + "action." + "FIRE_SETTING" gives the full fire action.
     */
    public static final String LOCALE = "com.twofortyfouram.locale.intent.";
    /**
     * Prefix for the extension extras; most keys go under "extras.", but RELEVANT_VARIABLES is
     * appended directly.
     */
    public static final String TASKER = "net.dinglisch.android.tasker.";
    /** Every capability bit of the protocol: 2, 4, 8, 16, 32, 64 and 128. */
    public static final int ALL_CAPABILITIES = 254;
    /**
     * Action of the completion intent that fire hands to the setting and listens for.
     */
    private static final String COMPLETE = "host.action.COMPLETE";

    /** What the host gets back from one fire or query. */
    public static class Result {
        /**
         * The ordered broadcast's final result code, written by send; stays 0 when no receiver
         * sets one.
         */
        public int resultCode;
        /**
         * Boxed so that null means no completion has arrived yet, which await tells apart from a
         * completion code of 0.
         */
        public Integer completionCode;
        /**
         * First taken from the broadcast's result extras by send, then replaced by the
         * completion's variables if a completion arrives.
         */
        public Bundle variables;
        /**
         * Each service that the fire started, in start order, already created and sent one start
         * command.
         */
        public final List<Service> services = new ArrayList<>();

        /** Waits, as the host does, for the completion of a setting that answered 3 (pending). */
        public Result await() throws InterruptedException {
            // At most 500 rounds of idling plus a 10 ms sleep, about five seconds. Idling delivers
            // a completion broadcast queued on the main looper, and sleeping gives background
            // threads time to post it. The loop stops at once when the code isn't 3 or a
            // completion arrived; if none comes, completionCode stays null.
            for (int i = 0; i < 500 && resultCode == 3 && completionCode == null; i++) {
                shadowMainLooper().idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /**
     * The shared application, so one helper sees what another registered, sent or started.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every host intent carries ALL_CAPABILITIES. A null bundle leaves out the BUNDLE extra, as
     * for a setting that was never saved.
     */
    private static Intent hostIntent(String action, Bundle bundle) {
        Intent intent = new Intent(LOCALE + "action." + action)
                .putExtra(TASKER + "extras.HOST_CAPABILITIES", ALL_CAPABILITIES);
        return bundle == null ? intent : intent.putExtra(LOCALE + "extra.BUNDLE", bundle);
    }

    /** Opens an edit screen as the host does, started for a result, with a saved bundle if given. */
    public static <T extends Activity> ActivityController<T> edit(Class<T> screen, Bundle saved) {
        // ButtonPressed is opened as a condition and every other screen as a setting. The
        // breadcrumb and relevant variables are the extras a host adds when it starts an edit
        // screen.
        Intent intent = hostIntent(screen == ButtonPressed.class ? "EDIT_CONDITION" : "EDIT_SETTING", saved)
                .putExtra(LOCALE + "extra.BREADCRUMB", "Tasks > Car")
                .putExtra(TASKER + "RELEVANT_VARIABLES", new String[] {"%CARNAME", "%HEADSET"});
        // buildActivity only constructs the activity, so the calling package can be set before
        // setup runs onCreate and the screen reads it there.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        shadowOf(controller.get()).setCallingPackage(HOST_PACKAGE);
        return controller.setup();
    }

    /** Presses save, unless the screen closed by itself; the host then reads the result. */
    public static Intent save(Activity screen) {
        // A screen may finish itself during setup, for example after refusing its input; clicking
        // save on it then is skipped.
        if (!screen.isFinishing()) {
            shadowOf(screen).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        }
        // Null unless the screen finished with RESULT_OK, so run prints the latest toast for a
        // refused save.
        return screen.isFinishing() && shadowOf(screen).getResultCode() == Activity.RESULT_OK
                ? shadowOf(screen).getResultIntent() : null;
    }

    /** Fires a setting as an ordered broadcast, then creates and starts each service it started. */
    public static Result fire(Bundle bundle) {
        // Final so that both anonymous receivers can fill the same object.
        final Result result = new Result();
        // Registered before sending, so a completion broadcast sent while FireReceiver runs still
        // finds a listener. The receiver unregisters itself after the first completion, so each
        // fire call catches only its own.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completion without a result code counts as 0.
                result.completionCode = intent.getIntExtra(TASKER + "extras.RESULT_CODE", 0);
                result.variables = intent.getBundleExtra(TASKER + "extras.VARIABLES");
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(COMPLETE));
        // The explicit class sends the fire to FireReceiver only. The completion intent travels as
        // an intent-scheme URI string, the form PluginVariableIntentHelper.sendResult parses back
        // before broadcasting it.
        Intent intent = hostIntent("FIRE_SETTING", bundle).setClass(app(), FireReceiver.class)
                .putExtra(TASKER + "extras.COMPLETION_INTENT", new Intent(COMPLETE).toUri(Intent.URI_INTENT_SCHEME));
        // send idles the looper, so the receiver has run and the result code is set before the
        // started services are drained.
        send(intent, result);
        Intent started;
        // Robolectric only records startService calls, so this loop pops each recorded intent and
        // runs the service itself, in the order they were started.
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            try {
                // The intent must name its component, and the class must be a Service; asSubclass
                // throws otherwise. A missing class is rethrown unchecked.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                // create then one start command with flags 0 and start id 1, as the system does
                // for a first start.
                result.services.add(Robolectric.buildService(type, started).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** Asks the button condition with the pass-through data of a REQUEST_QUERY (null for none). */
    public static Result query(Bundle passThrough) {
        Result result = new Result();
        // The condition bundle always comes from ButtonInterceptCommand, so this asks only the
        // button condition.
        Intent intent = hostIntent("QUERY_CONDITION", ButtonInterceptCommand.createBundle(app())).setClass(app(), QueryReceiver.class);
        // The pass-through extra is added only when given, matching a host that sets the
        // pass-through capability (128) in ALL_CAPABILITIES.
        send(passThrough == null ? intent : intent.putExtra(TASKER + "extras.PASS_THROUGH_DATA", passThrough), result);
        return result;
    }

    /**
     * Sends as an ordered broadcast with a final receiver that runs after the target receiver,
     * with initial code 0 and no initial extras. getResultExtras(false) returns null rather than
     * an empty bundle when the receiver set none, so variables stays null then. Idling afterwards
     * delivers both receivers before send returns.
     */
    private static void send(Intent intent, final Result result) {
        app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.resultCode = getResultCode();
                Bundle extras = getResultExtras(false);
                result.variables = extras == null ? null : extras.getBundle(TASKER + "extras.VARIABLES");
            }
        }, null, 0, null, null);
        shadowMainLooper().idle();
    }

    /** Sends a media button intent to MediaActivity; returns the REQUEST_QUERY it broadcast, or null. */
    public static Intent pressButton(String action) {
        // Clears earlier broadcasts, so only those sent by this press are searched.
        shadowOf(app()).clearBroadcastIntents();
        // Runs MediaActivity through setup with the given action; the first REQUEST_QUERY
        // broadcast among those it sent is returned.
        Robolectric.buildActivity(MediaActivity.class, new Intent(action)).setup();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ((LOCALE + "action.REQUEST_QUERY").equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /**
     * Pairs devices given as "name/address[/battery[/profile]]", comma separated; a profile number
     * connects the device on that profile. Bluetooth is turned on.
     */
    public static Map<Integer, ProfileProxy> pair(String devices) {
        // Each spec needs at least name and address. split with limit -1 keeps empty fields, so
        // "Car/X//2" has an empty battery, which is skipped, and profile 2. An empty string pairs
        // nothing but still enables the adapter and sets an empty bonded set. computeIfAbsent
        // installs one proxy per profile number and reuses it for later devices on that profile.
        // The linked map and set keep input order for printing.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Map<Integer, ProfileProxy> proxies = new LinkedHashMap<>();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String spec : devices.isEmpty() ? new String[0] : devices.split(",")) {
            String[] field = spec.split("/", -1);
            BluetoothDevice device = adapter.getRemoteDevice(field[1]);
            shadowOf(device).setName(field[0]);
            if (field.length > 2 && !field[2].isEmpty()) {
                shadowOf(device).setBatteryLevel(Integer.parseInt(field[2]));
            }
            if (field.length > 3) {
                proxies.computeIfAbsent(Integer.parseInt(field[3]), ProfileProxy::install)
                        .setConnectionState(device, BluetoothProfile.STATE_CONNECTED);
            }
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return proxies;
    }

    /** The metadata that AVRCP peers read from the service's media session. */
    public static MediaMetadataCompat sessionMetadata(AvrcpService service) throws ReflectiveOperationException {
        // Reads the service's private mediaSession, then its mImpl and that object's mMetadata by
        // reflection, so a renamed field in either class makes this throw.
        Object session = field(service, "mediaSession");
        return (MediaMetadataCompat) field(field(session, "mImpl"), "mMetadata");
    }

    /**
     * Walks from the runtime class up through each superclass and returns the first field declared
     * with that name, so a subclass field hides one of the same name above it. setAccessible lets
     * private fields be read; after Object the search ends with NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The value of -Dexample.<name>, or null when it wasn't given.
     */
    private static String in(String name) {
        return System.getProperty("example." + name);
    }

    private static int number(String name, int fallback) {
        // The fallback applies only when the property is absent; a value that isn't a number
        // throws NumberFormatException.
        return in(name) == null ? fallback : Integer.parseInt(in(name));
    }

    /** The bundle that the command classes build for the job from the inputs given. */
    static Bundle bundleFor(String job) {
        // Defaults for absent inputs: connect uses type 0 and profile 2, tethering type 3, media
        // state 0. A missing status makes routing false, and missing names and addresses are
        // passed on as null.
        Context context = app();
        switch (job) {
            case "routing": return HeadsetRoutingCommand.createBundle(context, Boolean.parseBoolean(in("status")));
            case "connect": return ForceConnectCommand.createBundle(context, number("type", 0), number("profile", 2), in("name"), in("address"));
            case "devices": return GetDevicesCommand.createBundle(context);
            case "battery": return BatteryLevelCommand.createBundle(in("name"), in("address"));
            case "tethering": return BtTetheringCommand.createBundle(number("type", 3));
            case "scan": return BtDiscoveryCommand.createBundle(context);
            case "media": return new AvrcpCommand.Builder().setTitle(in("title")).setArtist(in("artist")).setAlbum(in("album"))
                    .setDuration(in("duration")).setTrackNumber(in("track")).setState(number("state", 0)).build();
            case "button": return ButtonInterceptCommand.createBundle(context);
            // Keys are the short names used by the fire job and by the second column of SCREENS.
            default: throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /**
     * Pairs an edit screen's simple class name with the bundleFor key whose bundle preloads that
     * screen.
     */
    private static final String[][] SCREENS = {
            {"HeadsetRouting", "routing"}, {"FireForceConnect", "connect"}, {"FireGetDevices", "devices"},
            {"FireGetBatteryLevel", "battery"}, {"FireTetheringActivity", "tethering"},
            {"FireDiscoveryActivity", "scan"}, {"FireMediaInfoActivity", "media"}, {"ButtonPressed", "button"}};

    @Test
    public void run() throws Exception {
        // An absent job falls through to the usage line.
        String job = in("job") == null ? "" : in("job");
        // Devices are paired before the switch, so every job, even the usage line, sees the same
        // adapter state.
        Map<Integer, ProfileProxy> proxies = pair(in("devices") == null ? "" : in("devices"));
        switch (job) {
            case "edit": {
                String screen = in("screen") == null ? "HeadsetRouting" : in("screen");
                Bundle saved = null;
                for (String[] pairing : SCREENS) {
                    // The saved bundle is built only with -Dexample.saved=true and a listed
                    // screen; any other activity in the ui package still opens, with no bundle.
                    if (pairing[0].equals(screen) && Boolean.parseBoolean(in("saved"))) {
                        saved = bundleFor(pairing[1]);
                    }
                }
                Activity activity = edit(Class.forName("com.zenrotro.valmenix.ui." + screen).asSubclass(Activity.class), saved).get();
                // Without an action bar the subtitle prints as empty.
                System.out.println("title: " + activity.getTitle() + " / " + (activity.getActionBar() == null ? "" : activity.getActionBar().getSubtitle()));
                Intent saveResult = save(activity);
                System.out.println(saveResult == null ? "not saved: " + ShadowToast.getTextOfLatestToast()
                        : "blurb: " + saveResult.getStringExtra(LOCALE + "extra.BLURB") + "\nbundle: " + saveResult.getExtras());
                break;
            }
            case "fire": {
                // With no setting given, the devices list is fired.
                String setting = in("setting") == null ? "devices" : in("setting");
                if ("connect".equals(setting)) {
                    // Connect needs a proxy for the target profile even if no paired device was
                    // connected on it; computeIfAbsent keeps a proxy that pair already installed.
                    proxies.computeIfAbsent(number("profile", 2), ProfileProxy::install);
                }
                shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                Result result = fire(bundleFor(setting));
                // After firing a scan, discovery is finished with every bonded device reported in
                // range, each with the same value -50.
                if ("scan".equals(setting)) {
                    Map<BluetoothDevice, Short> inRange = new LinkedHashMap<>();
                    for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                        inRange.put(device, (short) -50);
                    }
                    Discovery.finish(app(), inRange);
                }
                // Waits only after discovery is finished, so a scan that answered pending can
                // complete.
                result.await();
                System.out.println("receiver result: " + result.resultCode + "\ncompletion: " + result.completionCode + " " + result.variables);
                if ("routing".equals(setting)) {
                    AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
                    System.out.println("audio mode: " + audio.getMode() + ", SCO on: " + audio.isBluetoothScoOn());
                }
                for (Service service : result.services) {
                    if (service instanceof AvrcpService) {
                        // The notification is read from the shadow notification manager by id 3,
                        // and is printed as null when none was posted under that id.
                        Notification posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
                        System.out.println("notification: " + (posted == null ? null : posted.extras.getString(Notification.EXTRA_TEXT))
                                + "\nsession: " + sessionMetadata((AvrcpService) service).getBundle() + ", stopped: " + shadowOf(service).isStoppedBySelf());
                    }
                }
                // Prints every device connected on every proxy, including any the connect setting
                // connected.
                for (Map.Entry<Integer, ProfileProxy> proxy : proxies.entrySet()) {
                    for (BluetoothDevice device : proxy.getValue().getConnectedDevices()) {
                        System.out.println("profile " + proxy.getKey() + " connected: " + device.getName() + " " + device.getAddress());
                    }
                }
                break;
            }
            case "button": {
                // "1" selects the voice command action; any other value, or none, the long-press
                // search action.
                Intent request = pressButton("1".equals(in("button")) ? Intent.ACTION_VOICE_COMMAND : Intent.ACTION_SEARCH_LONG_PRESS);
                // Hands the REQUEST_QUERY's pass-through bundle to the query, as the host does;
                // with no request the query is sent without pass-through data.
                Result result = query(request == null ? null : request.getBundleExtra(TASKER + "extras.PASS_THROUGH_DATA"));
                System.out.println("query result: " + result.resultCode + " " + result.variables);
                break;
            }
            case "app": {
                // setup runs onCreate, which places SettingsFragment in android.R.id.content,
                // where the next line finds it.
                Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
                PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
                ListView list = fragment.getView().findViewById(android.R.id.list);
                // Each preference's key and title are printed. The one whose key equals
                // -Dexample.click is clicked, using its index in the preference screen as the list
                // position. Without that input nothing is clicked.
                for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
                    System.out.println("preference: " + fragment.getPreferenceScreen().getPreference(i).getKey()
                            + " = " + fragment.getPreferenceScreen().getPreference(i).getTitle());
                    if (fragment.getPreferenceScreen().getPreference(i).getKey().equals(in("click"))) {
                        shadowOf(list).performItemClick(i);
                        Intent opened = shadowOf(settings).getNextStartedActivity();
                        // A click that started no activity is reported with the latest toast
                        // instead.
                        System.out.println("clicked: " + (opened != null ? opened : "toast " + ShadowToast.getTextOfLatestToast()));
                    }
                }
                break;
            }
            default:
                System.out.println("-Dexample.job=edit|fire|button|app, see the README");
        }
    }
}
