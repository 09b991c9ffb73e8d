/*
 * Turns system search and voice-command launches into plug-in condition queries and then closes
 * without showing anything. A long press of search or a web search reports button number 2, a
 * voice command reports 1, and any other action only finishes.
 */
package com.zenrotro.valmenix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.valmenix.misc.PluginExtrasHelper;

public class MediaActivity extends Activity {


    private Intent createQueryIntent()
    {
        // The query names ButtonPressed as the activity whose condition the host should query
        // again.
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                        .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", ButtonPressed.class.getName());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        final Intent intent = getIntent();
        // A missing intent or action ends the activity with no broadcast.
        if (null == intent) {
            finish();
            return;
        }

        final String action=intent.getAction();
        if (null == action) {
            finish();
            return;
        }

        if (action.equals(Intent.ACTION_SEARCH_LONG_PRESS) || action.equals(Intent.ACTION_WEB_SEARCH))
        {
            bundle.putInt("com.zenrotro.valmenix.extra.BUTTON_NUMBER", 2);
            final Intent queryIntent = createQueryIntent();
            PluginExtrasHelper.ConditionUtils.addQueryData(queryIntent, bundle);
            sendBroadcast(queryIntent);
        }
        else if (action.equals(Intent.ACTION_VOICE_COMMAND))
        {
            bundle.putInt("com.zenrotro.valmenix.extra.BUTTON_NUMBER", 1);
            final Intent queryIntent = createQueryIntent();
            PluginExtrasHelper.ConditionUtils.addQueryData(queryIntent, bundle);
            sendBroadcast(queryIntent);
        }
        finish();
    }
}
