/*
 * Shows the app's settings screen by putting SettingsFragment in place as the activity's whole
 * content.
 */
package com.zenrotro.valmenix.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher screen: shows SettingsFragment.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from saved state, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
