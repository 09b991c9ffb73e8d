/*
 * Answers a plugin condition query. The action and the settings bundle are checked, and then the
 * query data attached to the intent supplies a button number. When the stored operation is
 * BT_BUTTON_INTERCEPT, the receiver sets result code 16 and, if PluginExtrasHelper says to
 * intercept, publishes the button number as %btbuttonnum in the result extras. Every other path
 * that sets a code uses 17.
 */
package com.zenrotro.valmenix.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.valmenix.command.Operation;
import app.valmenix.command.PluginArgumentsHelper;

import com.zenrotro.valmenix.misc.PluginExtrasHelper;

import java.util.Locale;

public class QueryReceiver extends WakeLockReceiver {
    public QueryReceiver() {
        // False is passed on to CommandVerifier as its forSettings flag.
        super(false);
    }
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction()))
        {
            Log.e("ValmeNix", String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        PluginArgumentsHelper.validateIntent(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginArgumentsHelper.validateBundle(bundle);

        // The condition extras must be present before anything else is looked at; without them the
        // answer is 17.
        if (PluginExtrasHelper.ConditionUtils.checkExtras(intent.getExtras())) {
            final Bundle queryData = PluginExtrasHelper.ConditionUtils.getBundle(intent);
            // Without the query data the condition is answered with 17 and nothing else is
            // checked.
            if (queryData == null) {
                setResultCode(17);
                return;
            }
            PluginArgumentsHelper.validateBundle(queryData);
            // The button number defaults to 1 when the query data does not carry one.
            int buttonNumber = queryData.getInt("com.zenrotro.valmenix.extra.BUTTON_NUMBER", 1);
            if(bundleValidator.verify(bundle)) {
                int operationIndex = bundle.getInt("com.zenrotro.notificationlistener.extra.OPERATION", -1);
                // The int is an ordinal of Operation, read the same way FireReceiver reads it.
                Operation operation = Operation.values()[operationIndex];
                switch(operation) {
                case BT_BUTTON_INTERCEPT:
                    if (PluginExtrasHelper.InterceptUtils.shouldIntercept(intent.getExtras()))
                    {
                        Bundle result = new Bundle();
                        // The variable holds the number as text; when the query data has no
                        // number, 1 is sent as "1".
                        result.putString("%btbuttonnum", String.valueOf(buttonNumber));
                        PluginExtrasHelper.addResultExtras(getResultExtras(true), result);
                    }
                    // Code 16 is set for this operation whether or not the interception extras
                    // were added.
                    setResultCode(16);
                    break;
                default:
                    setResultCode(17);
                    break;
                }
            }
        } else {
            setResultCode(17);
        }
    }
}
