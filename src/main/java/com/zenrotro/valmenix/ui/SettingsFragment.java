/*
 * Loads the settings XML, registers itself as click listener on five preferences by key, and turns
 * each click into an intent for another app. Share and contact open a chooser, other apps opens a
 * store search, one entry launches an installed app by package name, and privacy opens the policy
 * page. Each branch shows a toast when no app can handle it.
 */
package com.zenrotro.valmenix.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.valmenix.R;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Opened in a browser by the privacy entry.
     */
    public final static Uri policyUri = Uri.parse("http://developer.example/bluetaskpolicy.html");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // Each key must exist in the settings XML; findPreference returns null for an unknown key
        // and the listener call would then throw.
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Share, contact and other apps return true, marking the click as handled; the launcher
        // and privacy entries and unknown keys return false.
        switch (preference.getKey()) {

            case "share":
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.valmenix");
                // NO_HISTORY keeps the started activity out of the back stack once the user leaves
                // it.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(shareIntent, title));
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact":
                // A mailto URI with ACTION_SENDTO limits the chooser to mail apps; the subject is
                // the app name.
                Intent contactIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@developer.example", null));
                contactIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                contactIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(contactIntent, getActivity().getResources().getString(R.string.send_with)));
                }
                catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "other_apps":
                Intent store = new Intent(Intent.ACTION_VIEW);
                store.setData(Uri.parse("market://search?q=pub:Sample Developer"));
                store.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                PackageManager manager = getActivity().getPackageManager();
                // Resolvers are checked before starting because this branch has no catch; an empty
                // list shows the toast instead.
                List<ResolveInfo> infos = manager.queryIntentActivities(store, 0);
                if (infos.size() > 0) {
                    startActivity(store);
                }
                else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "tasker":
                PackageManager mgr = getActivity().getPackageManager();
                try {
                    // Tries the first package name and falls back to the second; if neither is
                    // installed the intent stays null, addFlags throws, and the catch shows the
                    // toast.
                    Intent taskerIntent = mgr.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (taskerIntent == null) {
                        taskerIntent = mgr.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    // NEW_TASK starts the other app in its own task rather than on top of this
                    // one.
                    taskerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(taskerIntent);
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return false;
            case "privacy":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(policyUri);

                // Any failure to start, such as having no browser, ends in the toast.
                try {
                    startActivity(intent);
                }
                catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return false;
            default:
                return false;
        }
    }
}
