/*
 * Runs Bluetooth jobs that arrive as intents on the IntentService worker thread, one at a time,
 * and reports each outcome through PluginVariableIntentHelper.sendResult using the host intent
 * carried in EXTRA_HOST. The static create*Intent builders pack an action and its extras, and
 * onHandleIntent reads them back and dispatches to the connected-device query, connect/disconnect,
 * battery or PAN tethering handler. The profile-based handlers bind a profile proxy with
 * getProfileProxy, block on a ProfileWaiter latch until the binding callback arrives or a timeout
 * passes, act on the proxy and then close it. While an intent is handled, the service runs in the
 * foreground and holds a partial wake lock.
 */
package com.zenrotro.valmenix.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import app.valmenix.command.ForceConnectCommand;

import com.zenrotro.valmenix.R;
import com.zenrotro.valmenix.misc.PluginExtrasHelper.PluginVariableIntentHelper;
import com.zenrotro.valmenix.receivers.WakeLockReceiver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HelperService extends IntentService {

    /**
     * Started in onCreate and stopped in onDestroy, so the foreground notification (id 2) lasts as
     * long as the service instance.
     */
    private ForegroundServiceHelper notifier = new ForegroundServiceHelper(this,
            new ForegroundServiceHelper.NotificationConfig(R.drawable.ic_bluetooth, R.string.app_name, R.string.running, 2));

    /**
     * Created in onCreate as not reference-counted, so a single release undoes any number of
     * acquire calls.
     */
    private PowerManager.WakeLock wakeLock;

    public HelperService() {
        super("HelperService");
    }

    /**
     * Turns the asynchronous ServiceListener callback into a blocking wait. The latch counts down
     * once, so each instance serves exactly one getProfileProxy call.
     */
    private class ProfileWaiter implements BluetoothProfile.ServiceListener {

        private CountDownLatch connectedLatch = new CountDownLatch(1);

        private BluetoothProfile profile;

        private long timeoutSeconds;

        public ProfileWaiter(long timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }

        public BluetoothProfile getProfile() {
            return profile;
        }

        /**
         * Returns on callback or timeout alike, because the boolean from await is ignored. Callers
         * must therefore check getProfile() for null to tell a bound proxy from an expired wait.
         */
        public void awaitProfile() throws InterruptedException {
            connectedLatch.await(timeoutSeconds, TimeUnit.SECONDS);
        }

        @Override
        public void onServiceConnected(int profileId, BluetoothProfile proxy) {
            // The proxy is stored before countDown, so the latch's happens-before guarantee lets
            // the waiting thread see it once await returns.
            profile = proxy;
            connectedLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(int profileId) {
            // Only clears the proxy; the latch is left alone, because a disconnect before binding
            // would not release a waiter anyway.
            profile = null;
        }
    }

    /**
     * Looks up connect(BluetoothDevice) on the proxy's runtime class and invokes it by reflection.
     * Every failure becomes false: a missing method, denied access, an exception thrown inside the
     * call, or a null return failing to unbox.
     */
    private <T extends BluetoothProfile> boolean connectProfile(T profile, BluetoothDevice device) {

        try {
            Method connectMethod = profile.getClass().getDeclaredMethod("connect", BluetoothDevice.class);
            connectMethod.setAccessible(true);
            return (Boolean) connectMethod.invoke(profile, device);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reflective twin of connectProfile for disconnect(BluetoothDevice), with the same rule of
     * false on any failure.
     */
    private <T extends BluetoothProfile> boolean disconnectProfile(T profile, BluetoothDevice device) {

        try {

            Method disconnectMethod = profile.getClass().getDeclaredMethod("disconnect", BluetoothDevice.class);
            disconnectMethod.setAccessible(true);
            return (Boolean) disconnectMethod.invoke(profile, device);

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Adds address to name for each device connected on one profile. Because the map is keyed by
     * address, a device connected on several profiles appears once, and the name from the later
     * profile wins. Waits at most 10 seconds for the binding.
     */
    private void collectConnectedDevices(Map<String, String> map, int profileId) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        ProfileWaiter waiter = new ProfileWaiter(10);


        // A refused binding never produces a callback, so returning here avoids sitting out the
        // full 10-second wait.
        if (adapter.getProfileProxy(this, waiter, profileId) == false) return;

        try {
            waiter.awaitProfile();
        } catch (InterruptedException ex) {
            return;
        }

        // Null here means the 10-second wait expired without a callback; nothing is added for this
        // profile.
        BluetoothProfile profile = waiter.getProfile();
        if (profile == null) return;

        List<BluetoothDevice> devices = profile.getConnectedDevices();
        for (BluetoothDevice device : devices) {
            map.put(device.getAddress(), device.getName());
        }

        adapter.closeProfileProxy(profileId, profile);
    }

    // type: 0 = connect, 1 = disconnect; result codes: -1 = success, 2 = failure
    private void handleForceConnect(int type, int profileId, String extraName, String extraAddress, Intent hostIntent) {

        // Filters bonded devices by name and/or address; a null filter matches every device. For
        // example, with name "Car" and a null address, any bonded device named "Car" qualifies.
        // The proxy is then used on the first qualifying device whose state fits the request.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        boolean result = false;

        // Both filters empty would match every bonded device, so the request is refused before any
        // binding is attempted.
        if (adapter == null || adapter.isEnabled() == false ||
                (TextUtils.isEmpty(extraName) && TextUtils.isEmpty(extraAddress))) {
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            return;
        }

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();

        // Allows up to 60 seconds for the profile binding, longer than the 10 seconds used for
        // device queries.
        ProfileWaiter waiter = new ProfileWaiter(60);

        // The return value is not read here. A binding that never arrives shows up as a null
        // profile after the 60-second wait.
        adapter.getProfileProxy(this, waiter, profileId);

        try {
            waiter.awaitProfile();
        } catch (InterruptedException e) {
            if (hostIntent != null)
                PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            return;
        }

        BluetoothProfile profile = waiter.getProfile();

        if (profile == null) {
            if (hostIntent != null)
                PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            return;
        }

        // Matching devices already in the target state are skipped. If every match is skipped,
        // result stays false and code 2 is reported; for example, type 0 on a device that is
        // already CONNECTED makes no call.
        for (BluetoothDevice device : bondedDevices) {

            if ((extraName != null && !extraName.equals(device.getName())) ||
                    (extraAddress != null && !extraAddress.equals(device.getAddress()))) {
                continue;
            }

            // Connect is tried only from DISCONNECTED or DISCONNECTING, and disconnect only from
            // CONNECTED or CONNECTING. The first device that fits ends the loop.
            if ((type == 0 &&
                    (profile.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED ||
                            profile.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTING))) {
                result = connectProfile(profile, device);
                break;
            } else if (type == 1 &&
                    (profile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED ||
                            profile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTING)) {
                result = disconnectProfile(profile, device);
                break;
            }
        }

        // The proxy is closed before the result is reported, on both success and failure.
        adapter.closeProfileProxy(profileId, profile);

        if (hostIntent != null) {
            if (result) {
                PluginVariableIntentHelper.sendResult(this, hostIntent, Activity.RESULT_OK, null);
            } else {
                PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            }
        }
    }

    /**
     * Each collectConnectedDevices call can wait up to 10 seconds, so the six calls below can take
     * about a minute in the worst case.
     */
    private void queryConnectedDevices(Intent hostIntent) {

        Map<String, String> map = new HashMap<>();

        // Without a host intent there is nowhere to send the lists, so no Bluetooth work is done.
        if (hostIntent == null) return;

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            return;
        }

        // All profiles feed one map, so a device seen on several of them is reported once.
        collectConnectedDevices(map, BluetoothProfile.HEADSET);
        collectConnectedDevices(map, BluetoothProfile.A2DP);
        collectConnectedDevices(map, BluetoothProfile.HEALTH);

        // Further profile ids are taken from ForceConnectCommand.profileIds by key.
        collectConnectedDevices(map, ForceConnectCommand.profileIds.get(5));
        collectConnectedDevices(map, ForceConnectCommand.profileIds.get(4));
        collectConnectedDevices(map, ForceConnectCommand.profileIds.get(3));

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> addresses = new ArrayList<>();

        // names and addresses are parallel lists: index i of each describes the same device.
        // HashMap iteration gives no fixed order.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            names.add(entry.getValue());
            addresses.add(entry.getKey());
        }

        // The bundle keys are variable names handed back to the host.
        Bundle extras = new Bundle();
        extras.putStringArrayList("%btdevname", names);
        extras.putStringArrayList("%btdevaddr", addresses);

        PluginVariableIntentHelper.sendResult(this, hostIntent, Activity.RESULT_OK, extras);

    }

    @SuppressLint("PrivateApi")
    private void queryBatteryLevel(String extraName, String extraAddress, Intent hostIntent) {

        // Integer.MIN_VALUE marks "no reading". It stays at that value when no bonded device
        // matches or when the reflective call throws, and the failure branch below then runs.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        int batteryLevel = Integer.MIN_VALUE;

        if (adapter == null || adapter.isEnabled() == false ||
                (TextUtils.isEmpty(extraName) && TextUtils.isEmpty(extraAddress))) {
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            return;
        }

        for (BluetoothDevice device : adapter.getBondedDevices()) {


            if ((extraName != null && !extraName.equals(device.getName())) ||
                    (extraAddress != null && !extraAddress.equals(device.getAddress()))) {
                continue;
            }

            try {
                // getBatteryLevel is not part of BluetoothDevice's public API, so it is reached
                // through reflection.
                Method batteryMethod = BluetoothDevice.class.getDeclaredMethod("getBatteryLevel");
                batteryMethod.setAccessible(true);
                batteryLevel = (Integer) batteryMethod.invoke(device);
            } catch (Exception e) {
            }

            // Stops at the first matching device whether or not the reading succeeded, so later
            // matches are never tried.
            break;
        }


        if (hostIntent != null) {
            // Any value of -1 or above counts as a reading. For example, -1 is reported as the
            // string "-1" with success code -1; only the MIN_VALUE sentinel reports failure.
            if (batteryLevel >= -1) {
                Bundle extras = new Bundle();
                extras.putString("%btbattery", Integer.toString(batteryLevel));
                PluginVariableIntentHelper.sendResult(this, hostIntent, Activity.RESULT_OK, extras);

            } else {
                PluginVariableIntentHelper.sendResult(this, hostIntent, 2, null);
            }
        }
    }

    // action: 0 = enable, 1 = disable, 2 = toggle, 3 = query tethering state
    private void handleTethering(int action, Intent hostIntent) {

        // Each action runs a PanTetheringTask on its own single-thread executor and waits at most
        // 30 seconds for it. Every exception, including TimeoutException and reflection errors
        // thrown by the task constructor, is reported as failure with its message in %errmsg.
        ExecutorService executorService = null;
        Object methodCallResult = null;
        Bundle resultExtras = null;

        // On API 23 and later, tethering requires the write-settings permission, so the handler
        // stops early with an explanatory message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) == false) {
            Bundle extras = new Bundle();
            extras.putString("%errmsg", this.getString(R.string.write_settings_error));
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, extras);
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Action 3 is allowed with the adapter off or missing; that branch reports "false" without
        // binding anything.
        if ((action == 0 || action == 1 || action == 2) && (adapter == null || !adapter.isEnabled())) {
            Bundle extras = new Bundle();
            extras.putString("%errmsg", this.getString(R.string.bt_error));
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, extras);
            return;
        }


        try {

            // A fresh executor is created on every call and shut down in finally. shutdownNow
            // interrupts a task still blocked on its latch after future.get times out.
            executorService = Executors.newSingleThreadExecutor();

            if (action == 0) {
                // The PanTetheringTask constructor runs on this thread, so a missing hidden class
                // or method throws here and goes straight to the catch below.
                Future<?> future = executorService.submit(new PanTetheringTask(
                        this, new PanTetheringTask.MethodInvoker() {
                    @Override
                    public Object invoke(Method setter, Method getter, Object panProxy) throws IllegalAccessException, InvocationTargetException {
                        setter.invoke(panProxy, true);
                        return null;
                    }
                }));

                // For actions 0 to 2 the returned value is not used, and resultExtras stays null,
                // so success is reported with no extras.
                methodCallResult = future.get(30, TimeUnit.SECONDS);
            } else if (action == 1) {
                Future<?> future = executorService.submit(new PanTetheringTask(
                        this, new PanTetheringTask.MethodInvoker() {
                    @Override
                    public Object invoke(Method setter, Method getter, Object panProxy) throws IllegalAccessException, InvocationTargetException {
                        setter.invoke(panProxy, false);
                        return null;
                    }
                }));

                methodCallResult = future.get(30, TimeUnit.SECONDS);
            } else if (action == 2) {

                Future<?> future = executorService.submit(new PanTetheringTask(
                        this, new PanTetheringTask.MethodInvoker() {
                    @Override
                    public Object invoke(Method setter, Method getter, Object panProxy) throws IllegalAccessException, InvocationTargetException {
                        // Toggle reads the current state and writes its inverse inside the same
                        // bound-proxy callback.
                        boolean isTetheringOn = (Boolean) getter.invoke(panProxy);
                        setter.invoke(panProxy, !isTetheringOn);
                        return null;
                    }
                }));

                methodCallResult = future.get(30, TimeUnit.SECONDS);

            } else if (action == 3) {
                if (adapter != null && adapter.isEnabled()) {

                    Future<?> future = executorService.submit(new PanTetheringTask(
                            this, new PanTetheringTask.MethodInvoker() {
                        @Override
                        public Object invoke(Method setter, Method getter, Object panProxy) throws IllegalAccessException, InvocationTargetException {
                            return getter.invoke(panProxy);
                        }
                    }));

                    methodCallResult = future.get(30, TimeUnit.SECONDS);

                    resultExtras = new Bundle();
                    // A non-Boolean result, such as null after the task's own 30-second wait
                    // expires or after the invoker throws, is reported as "false".
                    if (methodCallResult instanceof Boolean) {
                        resultExtras.putString("%bttethering", Boolean.toString((Boolean) methodCallResult).toLowerCase());
                    } else {
                        resultExtras.putString("%bttethering", Boolean.toString(false));
                    }

                } else {
                    resultExtras = new Bundle();
                    resultExtras.putString("%bttethering", Boolean.toString(false));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            Bundle extras = new Bundle();
            extras.putString("%errmsg", ex.getMessage());
            PluginVariableIntentHelper.sendResult(this, hostIntent, 2, extras);
            return;
        } finally {
            if (executorService != null) executorService.shutdownNow();
        }

        // Reached only when no exception occurred, after finally has shut down the executor.
        PluginVariableIntentHelper.sendResult(this, hostIntent, Activity.RESULT_OK, resultExtras);

    }

    /**
     * The host intent is optional here. Name and address are stored only when non-empty, so an
     * empty string reaches handleForceConnect as null and matches any device on that criterion.
     */
    public static Intent createForceConnectIntent(Context context, int type, int profile, String name, String address, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_FORCE_CONNECT);
        if (hostIntent != null) intent.putExtra(EXTRA_HOST, hostIntent);
        intent.putExtra(EXTRA_FC_TYPE, type);
        intent.putExtra(EXTRA_PROFILE, profile);

        if (!TextUtils.isEmpty(name)) intent.putExtra(EXTRA_NAME, name);
        if (!TextUtils.isEmpty(address)) intent.putExtra(EXTRA_ADDRESS, address);

        return intent;
    }

    /**
     * Builds an ACTION_GET request; the host intent is the only extra.
     */
    public static Intent createGetDevicesIntent(Context context, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_GET);
        intent.putExtra(EXTRA_HOST, hostIntent);
        return intent;
    }

    /**
     * An empty name or address is left out, so it reaches queryBatteryLevel as null and matches
     * every device on that criterion.
     */
    public static Intent createBatteryLevelIntent(Context context, String name, String address, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_GET_BATTERY);

        intent.putExtra(EXTRA_HOST, hostIntent);

        if (!TextUtils.isEmpty(name)) intent.putExtra(EXTRA_NAME, name);
        if (!TextUtils.isEmpty(address)) intent.putExtra(EXTRA_ADDRESS, address);

        return intent;
    }

    /**
     * The tethering action code (0 to 3) travels in EXTRA_FC_TYPE, the same key that force-connect
     * uses for its type.
     */
    public static Intent createTetheringIntent(Context context, int action, Intent hostIntent) {
        Intent intent = new Intent(context, HelperService.class);
        intent.setAction(ACTION_TETHERING);
        intent.putExtra(EXTRA_HOST, hostIntent);
        intent.putExtra(EXTRA_FC_TYPE, action);

        return intent;
    }

    public static final String ACTION_GET = "com.zenrotro.valmenix.services.action.GET";
    public static final String ACTION_FORCE_CONNECT = "com.zenrotro.valmenix.services.action.FORCE_CONNECT";
    public static final String ACTION_TETHERING = "com.zenrotro.valmenix.services.action.TETHERING";
    public static final String ACTION_GET_BATTERY = "com.zenrotro.valmenix.services.action.GET_BATTERY";

    public static final String EXTRA_HOST = "com.zenrotro.valmenix.services.extra.HOST";

    public static final String EXTRA_ADDRESS = "com.zenrotro.valmenix.services.extra.ADDRESS";
    public static final String EXTRA_NAME = "com.zenrotro.valmenix.services.extra.NAME";

    public static final String EXTRA_PROFILE = "com.zenrotro.valmenix.services.extra.PROFILE";
    /**
     * Shared by two actions: it holds the connect/disconnect type for ACTION_FORCE_CONNECT and the
     * action code for ACTION_TETHERING.
     */
    public static final String EXTRA_FC_TYPE = "com.zenrotro.valmenix.services.extra.TYPE";

    @Override
    public void onCreate() {
        super.onCreate();

        // The service is promoted to the foreground before any intent is handled.
        notifier.start();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valmenix:HelperService");
        wakeLock.setReferenceCounted(false);

        // With redelivery on, the system delivers the most recent intent again if the process is
        // killed while it is being handled.
        setIntentRedelivery(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notifier.stop();
    }

    @SuppressLint("WakelockTimeout")
    @Override
    protected void onHandleIntent(Intent intent) {

        // Acquired without a timeout. Release happens below, or in the Throwable branch before
        // rethrowing.
        wakeLock.acquire();

        if (intent != null) {
            try {

                // Runs after this service's own lock is acquired, so this service already holds
                // its lock when WakeLockReceiver.releaseWakeLock is called.
                WakeLockReceiver.releaseWakeLock(intent);

                final String action = intent.getAction();

                if (ACTION_GET.equals(action)) {

                    Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);
                    queryConnectedDevices(hostIntent);

                } else if (ACTION_FORCE_CONNECT.equals(action)) {

                    Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);

                    // A missing type defaults to 0, and a missing profile defaults to
                    // ForceConnectCommand.profileIds.get(2).
                    int type = intent.getIntExtra(EXTRA_FC_TYPE, 0);
                    String name = intent.getStringExtra(EXTRA_NAME);
                    String address = intent.getStringExtra(EXTRA_ADDRESS);

                    int profileId = intent.getIntExtra(EXTRA_PROFILE, ForceConnectCommand.profileIds.get(2));

                    handleForceConnect(type, profileId, name, address, hostIntent);

                } else if (ACTION_GET_BATTERY.equals(action)) {

                    Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);

                    queryBatteryLevel(
                            intent.getStringExtra(EXTRA_NAME),
                            intent.getStringExtra(EXTRA_ADDRESS), hostIntent);

                } else if (ACTION_TETHERING.equals(action)) {

                    Intent hostIntent = intent.getParcelableExtra(EXTRA_HOST);
                    int type = intent.getIntExtra(EXTRA_FC_TYPE, 0);
                    handleTethering(type, hostIntent);

                }

            } catch (Exception ex) {
                PluginVariableIntentHelper.sendResult(this, intent.getParcelableExtra(EXTRA_HOST), 2, null);
            } catch (Throwable t) {
                wakeLock.release();
                throw t;
            }
        }

        // Single release for the normal path and for reported exceptions; since the lock is not
        // reference-counted, this frees it fully.
        wakeLock.release();
    }

}
