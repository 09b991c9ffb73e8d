/*
 * Checks that CommandVerifier accepts a bundle only when it has an int version code, an operation
 * with something registered for it, and the keys that operation needs. A verifier built with true
 * takes the fire operations and one built with false takes only the button intercept. Bundles come
 * from each command's createBundle or builder, and the without helper removes one key so that a
 * single missing field is tested against an otherwise valid bundle.
 */
package com.zenrotro.valmenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.valmenix.command.AvrcpCommand;
import app.valmenix.command.BatteryLevelCommand;
import app.valmenix.command.BtDiscoveryCommand;
import app.valmenix.command.BtTetheringCommand;
import app.valmenix.command.ButtonInterceptCommand;
import app.valmenix.command.CommandVerifier;
import app.valmenix.command.ForceConnectCommand;
import app.valmenix.command.GetDevicesCommand;
import app.valmenix.command.HeadsetRoutingCommand;
import app.valmenix.command.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandVerifierTest {

    /**
     * Raw extra keys, used to remove or overwrite the version code and the operation in a built
     * bundle.
     */
    private static final String VERSION = "com.zenrotro.notificationlistener.extra.INT_VERSION_CODE";
    private static final String OPERATION = "com.zenrotro.notificationlistener.extra.OPERATION";

    /**
     * Built with true for fired settings and with false for condition queries, as the two mode
     * tests show.
     */
    private final CommandVerifier fire = new CommandVerifier(true);
    private final CommandVerifier query = new CommandVerifier(false);

    /**
     * Removes the key in place and returns the same bundle, so the call can wrap a createBundle
     * expression.
     */
    private static Bundle without(Bundle bundle, String key) {
        bundle.remove(key);
        return bundle;
    }

    @Test
    public void fireModeChecksEachOperationsOwnKeys() {
        assertTrue(fire.verify(HeadsetRoutingCommand.createBundle(RuntimeEnvironment.getApplication(), false)));
        assertFalse(fire.verify(without(HeadsetRoutingCommand.createBundle(RuntimeEnvironment.getApplication(), true), "com.zenrotro.valmenix.extra.STATUS")));

        assertTrue(fire.verify(ForceConnectCommand.createBundle(RuntimeEnvironment.getApplication(), 0, 2, null, "00:11:22:33:44:55")));
        // Empty strings for both name and address count as absent, so this bundle is refused like
        // one that has neither.
        assertFalse(fire.verify(ForceConnectCommand.createBundle(RuntimeEnvironment.getApplication(), 0, 2, "", "")));
        assertFalse(fire.verify(without(ForceConnectCommand.createBundle(RuntimeEnvironment.getApplication(), 0, 2, "Car", null), "com.zenrotro.valmenix.extra.TYPE")));

        assertTrue(fire.verify(BatteryLevelCommand.createBundle("Car", "00:11:22:33:44:55")));
        // version, operation and one of name or address make three keys, the minimum
        assertTrue(fire.verify(BatteryLevelCommand.createBundle("Car", null)));
        // With neither name nor address, only the version and operation keys remain, so the bundle
        // is refused.
        assertFalse(fire.verify(BatteryLevelCommand.createBundle(null, null)));

        assertTrue(fire.verify(BtTetheringCommand.createBundle(3)));
        assertFalse(fire.verify(without(BtTetheringCommand.createBundle(3), "com.zenrotro.valmenix.extra.TYPE")));

        assertTrue(fire.verify(GetDevicesCommand.createBundle(RuntimeEnvironment.getApplication())));
        assertTrue(fire.verify(BtDiscoveryCommand.createBundle(RuntimeEnvironment.getApplication())));
        assertTrue(fire.verify(new AvrcpCommand.Builder().build()));
        assertFalse("button intercept is the query receiver's", fire.verify(ButtonInterceptCommand.createBundle(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void queryModeTakesOnlyTheButtonIntercept() {
        assertTrue(query.verify(ButtonInterceptCommand.createBundle(RuntimeEnvironment.getApplication())));
        // A fire operation is refused by the query verifier, so neither verifier accepts the
        // other's operations.
        assertFalse(query.verify(HeadsetRoutingCommand.createBundle(RuntimeEnvironment.getApplication(), true)));
    }

    @Test
    public void versionCodeMustBeThereAsAnInt() {
        assertFalse(fire.verify(without(GetDevicesCommand.createBundle(RuntimeEnvironment.getApplication()), VERSION)));
        Bundle stringVersion = GetDevicesCommand.createBundle(RuntimeEnvironment.getApplication());
        // A string under the version key must fail: the verifier checks the value's type as well
        // as the key.
        stringVersion.putString(VERSION, "27");
        assertFalse(fire.verify(stringVersion));
        assertFalse(fire.verify(without(GetDevicesCommand.createBundle(RuntimeEnvironment.getApplication()), OPERATION)));
    }

    @Test
    public void operationWithNothingRegisteredIsRefused() {
        Bundle bundle = GetDevicesCommand.createBundle(RuntimeEnvironment.getApplication());
        // values().length is one past the last ordinal, so no Operation maps to this int.
        bundle.putInt(OPERATION, Operation.values().length);
        assertFalse(fire.verify(bundle));
        // A null bundle is refused rather than throwing.
        assertFalse(fire.verify(null));
    }
}
