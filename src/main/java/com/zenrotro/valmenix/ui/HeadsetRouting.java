/*
 * Edits a headset routing action with a single switch: its state picks the enabled or disabled
 * blurb and goes into the plug-in bundle.
 */
package com.zenrotro.valmenix.ui;

import android.os.Bundle;
import android.widget.Switch;

import app.valmenix.command.HeadsetRoutingCommand;

import com.zenrotro.valmenix.R;

public class HeadsetRouting extends LocaleEditActivity {

    private Switch routingSwitch;

    public HeadsetRouting() {
        super(HeadsetRoutingCommand.class);
    }

    @Override
    public boolean canSave() {
        //UI is always valid when enabled
        return true;
    }

    @Override
    protected String getBlurb() {
        // Both blurbs are fixed strings, so the blurb carries only the on or off state.
        if (routingSwitch.isChecked()) {
            return getString(R.string.routing_enabled);
        } else {
            return getString(R.string.routing_disabled);
        }
    }

    @Override
    protected Bundle getPluginBundle() {
        // The stored value is the switch state at the moment the activity finishes, since the base
        // calls this from finish.
        return HeadsetRoutingCommand.createBundle(getApplicationContext(), routingSwitch.isChecked());
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle extraBundle) {

        setContentView(R.layout.activity_headset_routing);

        routingSwitch = findViewById(R.id.switch1);

        // Only on first creation; after recreation the switch keeps its restored state, and an
        // invalid stored bundle leaves it at the layout default.
        if (savedInstanceState == null) {

            if (isBundleValid(extraBundle)) {
                //populate the field
                routingSwitch.setChecked(extraBundle.getBoolean("com.zenrotro.valmenix.extra.STATUS"));
            }
        }
    }
}
