package com.zenrotro.valmenix.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;

/**
 * The plug-in's side of the host's Tasker extensions to the Locale protocol: the host's
 * capabilities, relevant and replaced variables, timeouts, completion results and query data.
 */
public final class PluginExtrasHelper {

    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    private static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    private static final int CAPABILITY_CONDITION_RETURNS_VARIABLES = 4;
    private static final int CAPABILITY_SETTING_REPLACE_VARIABLES = 16;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 32;
    private static final int CAPABILITY_SETTING_TIMEOUT = 64;
    private static final int CAPABILITY_REQUEST_QUERY_DATA_PASS_THROUGH = 128;

    private PluginExtrasHelper() {
    }

    private static boolean hostSupports(Bundle extras, int capability) {
        return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) != 0;
    }

    /**
     * True when the host takes the relevant variables of the edit result and lists its own.
     */
    public static boolean hostSupportsVariables(Bundle extras) {
        return hostSupports(extras, CAPABILITY_RELEVANT_VARIABLES);
    }

    public static String[] getHostVariables(Bundle extras) {
        return extras == null ? null : extras.getStringArray(EXTRA_RELEVANT_VARIABLES);
    }

    /**
     * Each entry is "%name\nLabel\nDescription".
     */
    public static void addRelevantVariables(Intent resultIntent, String[] variables) {
        resultIntent.putExtra(EXTRA_RELEVANT_VARIABLES, variables);
    }

    public static void addResultExtras(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    public static final class PluginVariableHelper {

        private static final String EXTRA_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
        private static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";

        private PluginVariableHelper() {
        }

        public static boolean supportsVariableReplacement(Activity activity) {
            return hostSupports(activity.getIntent().getExtras(), CAPABILITY_SETTING_REPLACE_VARIABLES);
        }

        /**
         * The host replaces variables in the values of these bundle keys before it fires.
         */
        public static void setReplaceKeys(Bundle bundle, String[] keys) {
            bundle.putString(EXTRA_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        public static boolean supportsTimeout(Bundle extras) {
            return hostSupports(extras, CAPABILITY_SETTING_TIMEOUT);
        }

        public static void requestTimeout(Intent resultIntent, int timeoutMillis) {
            resultIntent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMillis);
        }
    }

    public static final class ConditionUtils {

        private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";

        private ConditionUtils() {
        }

        /**
         * True when the host hands the REQUEST_QUERY's data back in its query.
         */
        public static boolean checkExtras(Bundle extras) {
            return hostSupports(extras, CAPABILITY_REQUEST_QUERY_DATA_PASS_THROUGH);
        }

        public static Bundle getBundle(Intent queryIntent) {
            return queryIntent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        public static void addQueryData(Intent requestQueryIntent, Bundle data) {
            requestQueryIntent.putExtra(EXTRA_PASS_THROUGH_DATA, data);
        }
    }

    public static final class InterceptUtils {

        private InterceptUtils() {
        }

        /**
         * True when the host takes variables from a condition's result.
         */
        public static boolean shouldIntercept(Bundle extras) {
            return hostSupports(extras, CAPABILITY_CONDITION_RETURNS_VARIABLES);
        }
    }

    public static final class PluginVariableIntentHelper {

        private static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
        private static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

        private PluginVariableIntentHelper() {
        }

        /**
         * Sends a finished setting's result to the host through the fire intent's completion intent;
         * nothing when the fire intent is null or carries none.
         */
        public static void sendResult(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            String uri = fireIntent == null ? null : fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (uri == null) {
                return;
            }
            try {
                Intent completion = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                completion.putExtra(EXTRA_RESULT_CODE, resultCode);
                if (variables != null) {
                    completion.putExtra(EXTRA_VARIABLES, variables);
                }
                context.sendBroadcast(completion);
            } catch (URISyntaxException e) {
                Log.e("ValmeNix", "bad completion intent " + uri, e);
            }
        }
    }
}
