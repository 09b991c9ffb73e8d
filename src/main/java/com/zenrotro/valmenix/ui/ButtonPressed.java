/*
 * Configures the button-intercept command without showing any form. The view step calls finish at
 * once, saving is always allowed, the bundle comes straight from
 * ButtonInterceptCommand.createBundle, and one help entry describes the %btbuttonnum variable.
 */
package com.zenrotro.valmenix.ui;

import android.os.Bundle;

import app.valmenix.command.ButtonInterceptCommand;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonPressed extends LocaleEditActivity {

    public ButtonPressed() {
        super(ButtonInterceptCommand.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.button_pressed);
    }

    @Override
    protected Bundle getPluginBundle() {
        return ButtonInterceptCommand.createBundle(getApplicationContext());
    }

    @Override
    protected List<String> getHelpLines() {
        // Each help entry is one string of three newline-separated parts: the variable name, its
        // title and its description.
        List<String> helpLines =  new ArrayList<>();
        helpLines.add("%btbuttonnum" + "\n" +
                getString(R.string.button_number_title) + "\n" + getString(R.string.button_number_desc));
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

}
