package com.zenrotro.valmenix;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.valmenix.ui.HeadsetRouting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Intent i = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        i.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Host");
        ActivityController<HeadsetRouting> c = Robolectric.buildActivity(HeadsetRouting.class, i).setup();
        c.get().findViewById(R.id.switch1);
        assertEquals(27, com.zenrotro.valmenix.misc.VersionUtils.getVersionCode(c.get()));
    }
}
