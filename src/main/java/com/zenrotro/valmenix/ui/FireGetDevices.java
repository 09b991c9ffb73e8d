/*
 * Configures the GetDevicesCommand without a form. initView calls finish at once, saving is always
 * allowed, and the help lists the %btdevname() and %btdevaddr() variables.
 */
package com.zenrotro.valmenix.ui;

import android.os.Bundle;

import app.valmenix.command.GetDevicesCommand;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.List;

public class FireGetDevices extends LocaleEditActivity {

    public FireGetDevices() {
        super(GetDevicesCommand.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_get_devices);
    }

    @Override
    protected Bundle getPluginBundle() {
        return GetDevicesCommand.createBundle(this);
    }

    @Override
    protected List<String> getHelpLines() {
        List<String> helpLines = new ArrayList<>();
        // These entries carry only a name and a title; the trailing newline leaves the description
        // part empty.
        helpLines.add("%btdevname()" + "\n" + getString(R.string.btdevname_title) + "\n");
        helpLines.add("%btdevaddr()" + "\n" + getString(R.string.btdevaddr_title) + "\n");
        return helpLines;
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle receivedBundle) {
        finish();
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @Override
    protected int getTimeoutMillis() {
        return 60000;
    }
}
