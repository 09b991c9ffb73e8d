package com.zenrotro.valmenix.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.valmenix.R;
import com.zenrotro.valmenix.misc.PluginExtrasHelper;
import com.zenrotro.valmenix.ui.dialogs.VariableItem;
import com.zenrotro.valmenix.ui.dialogs.VariablePickerDialog;

import app.valmenix.command.Command;
import app.valmenix.command.PluginArgumentsHelper;
import plugin.locale.helper.LocaleTitleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the superclass for any Activities involved in locale action editing.
 */
public abstract class LocaleEditActivity extends Activity implements VariablePickerDialog.TextInsertListener {

    /**
     * Set by cancel and the don't-save menu item so finish returns no result to the host.
     */
    private boolean dontSave = false;
    private ArrayList<VariableItem> hostVariables = new ArrayList<>();
    /**
     * Maps a picker button id to its EditText id; 0 from get means the button was never bound.
     */
    private SparseIntArray buttonToEditId = new SparseIntArray();
    private SparseArray<EditText> editTextById = new SparseArray<>();
    private Command command = null;

    @SuppressWarnings("unchecked")
    public <T extends Command> LocaleEditActivity(Class<T> cls)
    {
        // Needs a public no-argument constructor on the command class; when it fails command stays
        // null and isBundleValid will throw.
        try {
            command = cls.newInstance();
        }
        catch (Exception e) {
            command = null;
        }
    }

    /**
     * Returns a truncated version of the input string.
     *
     * @param context the context used to read the maximum blurb length
     * @param s the string to truncate
     * @return the truncated string
     */
    static String truncateBlurb(final Context context, final String s) {

        final int maximumBlurbLength =
                context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        // Example: with a maximum of 60, a 75-character blurb keeps only its first 60 characters.
        if (s.length() > maximumBlurbLength) {
            return s.substring(0, maximumBlurbLength);
        } else {
            return s;
        }
    }

    /**
     * Back is ignored; saving or discarding is done through the menu.
     */
    @Override
    public void onBackPressed() {
        // do nothing!
    }

    /**
     * Shows the host's breadcrumb as the action bar subtitle.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle() {
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setSubtitle(LocaleTitleHelper.buildTitle(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
    }

    /**
     * Enables showing the icon of the host in the Activity's title bar and allows navigating "up" to the host.
     * <p>
     * Note: this only works on ICS+.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setHostIcon() {
        final ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        try {
            // Looks up the calling package; getCallingPackage is only set when this activity was
            // started for a result. A window with no action bar gets no icon.
            if (ab != null) {
                ab.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
            }
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w("ValmeNix",
                    "An error occurred loading the host's icon", e); //$NON-NLS-1$
        }
    }

    /**
     * This should only be called if running on Honeycomb or newer. The caller must check the version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setHostTitle() {
        CharSequence callingApplicationLabel = null;
        try {
            callingApplicationLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("ValmeNix", "Calling package couldn't be found", e);  //$NON-NLS-1$
        }
        if (null != callingApplicationLabel) {
            setTitle(callingApplicationLabel);
        }
    }

    @Override
    public void insertText(int requestId, String text) {

        EditText edit = editTextById.get(requestId);
        if (edit != null) {
            // A negative selection start means no cursor, so the text goes at position 0.
            edit.getText().insert(Math.max(edit.getSelectionStart(), 0), text);
        }
    }

    protected void cancel()
    {
        dontSave = true;
        finish();
    }
    /**
     * Links a variable picker button to the EditText that receives the chosen variable.
     * */
    protected void bindEditText(ImageButton button, EditText editText)
    {
        buttonToEditId.put(button.getId(), editText.getId());
        editTextById.put(editText.getId(), editText);
    }

    protected boolean isBundleValid (Bundle bundle)
    {
        return command.isValid(bundle);
    }

    /**
     * This is just for subclasses to pass up onOptionsItemSelected, since this class implements the save & don't
     * save handling.
     *
     * @param item the MenuItem passed to onOptionsItemSelected
     * @return the value returned by super.onOptionsItemSelected
     */
    protected boolean handleSuperMenuItem(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclasses must override this method and return a String to be used as the blurb in the host's UI for the
     * plug-in. The blurb is truncated to the maximum blurb length.
     *
     * @return a String to be used as the blurb for this plug-in
     */
    protected abstract String getBlurb();

    /**
     * Subclasses must override this method.
     *
     * @return a plug-in Bundle which will be stored in the result Intent of the Activity, or {@code null} to
     * return no result.
     */
    protected abstract Bundle getPluginBundle();

    protected List<String> getHelpLines() {
        return null;
    }

    protected List<String> getExtraVariables() {
        return null;
    }

    protected int getTimeoutMillis() { return 0; }

    /**
     * Every close path goes through here, so the result is built here unless the edit was
     * cancelled.
     */
    @Override
    public void finish() {
        /*
         * If this plug-in isn't canceled.
         */
        if (!isCancelled()) {
            final String blurb = getBlurb();
            final Intent resultIntent = new Intent();
            final Bundle plugBundle = getPluginBundle();

            // A null bundle ends with no result set, which the host treats as cancelled.
            if (plugBundle == null) {
                super.finish();
                return;
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", plugBundle);

            final String truncatedBlurb = truncateBlurb(this, blurb);


            /*
             * Dynamic variable replacement.
             */
            if  (PluginExtrasHelper.PluginVariableHelper.supportsVariableReplacement(this)) {
                List<String> list = getExtraVariables();
                if (list != null && list.size() > 0)
                    PluginExtrasHelper.PluginVariableHelper.setReplaceKeys(plugBundle,
                        list.toArray(new String[list.size()]));
            }

            if (PluginExtrasHelper.hostSupportsVariables(getIntent().getExtras())) {
                List<String> list = getHelpLines();
                if (list != null && list.size() > 0)
                    PluginExtrasHelper.addRelevantVariables(resultIntent, list.toArray(new String[list.size()]));
            }

            if (PluginExtrasHelper.PluginVariableHelper.supportsTimeout(getIntent().getExtras())) {
                int timeOutVal = getTimeoutMillis();
                // Zero, the default, means no timeout is requested.
                if (timeOutVal > 0)
                    PluginExtrasHelper.PluginVariableHelper.requestTimeout(resultIntent, timeOutVal);
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);
            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    protected void inflateMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected boolean isCancelled() { return dontSave; }

    protected void finishIfAllowed() {
        if (!canSave()) {
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setHostTitle();
        } else {
            setTitle(LocaleTitleHelper.buildTitle(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }

        // The intent and bundle are checked before initView reads the bundle to fill the fields.
        PluginArgumentsHelper.validateIntent(getIntent());
        final Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        PluginArgumentsHelper.validateBundle(bundle);

        // Host variables come first and then the global ones, and this is the order shown in the
        // picker.
        if (PluginExtrasHelper.hostSupportsVariables(getIntent().getExtras())) {
            String[] variables = PluginExtrasHelper.getHostVariables(getIntent().getExtras());
            if (variables != null) {
                for (String item : variables) {
                    hostVariables.add(new VariableItem(item, item));
                }
            }
            String[] globals = getResources().getStringArray(R.array.global_variables);
            // Global variables are added only when the host supports variables at all.
            for (String item : globals) {
                hostVariables.add(new VariableItem(item, item));
            }
        }

        initView(savedInstanceState, bundle);
    }

    protected abstract void initView (Bundle savedInstanceState, Bundle extraData);

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        inflateMenu(menu);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateSubtitle();
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setHostIcon();
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int id = item.getItemId();

        // Up navigation saves like the save item, and it does nothing while canSave is false.
        if (android.R.id.home == id) {
            finishIfAllowed();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == id) {
            dontSave = true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == id) {
            if (!canSave()) {
                return true;
            }
            finish();
            return true;
        }

        return handleSuperMenuItem(item);
    }

    public abstract boolean canSave();

    protected void showVariablePicker(int buttonId) {
        int editId = buttonToEditId.get(buttonId);
        if (editId != 0) {
            VariablePickerDialog.newInstance(
                    editId,
                    hostVariables)
                    .show(getFragmentManager(), VariablePickerDialog.DIALOG_TAG);
        }
    }
}
