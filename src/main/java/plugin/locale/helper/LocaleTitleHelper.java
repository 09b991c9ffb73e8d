package plugin.locale.helper;

import android.content.Context;
import android.content.Intent;

public final class LocaleTitleHelper {

    private LocaleTitleHelper() {
    }

    /**
     * The host's breadcrumb followed by this screen's name, or the name alone without a breadcrumb.
     */
    public static String buildTitle(Context context, Intent intent, String name) {
        String breadcrumb = intent == null ? null : intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (breadcrumb == null || breadcrumb.isEmpty()) {
            return name;
        }
        return breadcrumb + " > " + name;
    }
}
