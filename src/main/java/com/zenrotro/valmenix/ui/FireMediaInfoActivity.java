/*
 * Edits the AvrcpCommand: a start or stop state plus title, album, artist, duration and track
 * number. Five text fields, each with a variable picker button, and a start/stop spinner feed an
 * AvrcpCommand.Builder in getPluginBundle. canSave lets a stop through unchecked. A start needs at
 * least one filled field, and a filled duration or track number must be a positive whole number or
 * a variable reference.
 */
package com.zenrotro.valmenix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.valmenix.command.AvrcpCommand;

import com.zenrotro.valmenix.R;

public class FireMediaInfoActivity extends LocaleEditActivity
        implements View.OnClickListener {

    /**
     * Holds the start or stop choice; canSave and the bundle both read its ActionOption value.
     */
    private Spinner actionSpinner;
    private EditText titleEdit;
    private EditText albumEdit;
    private EditText artistEdit;
    private EditText durationEdit;
    private EditText trackNumberEdit;

    public FireMediaInfoActivity() {
        super(AvrcpCommand.class);
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_media, ((ActionOption)actionSpinner.getSelectedItem()).getLabel());
    }

    @Override
    protected Bundle getPluginBundle() {
        // Every field goes to the builder as its raw text, so a variable reference such as
        // "%title" passes unchanged and empty fields become empty strings.
        AvrcpCommand.Builder builder = new AvrcpCommand.Builder();
        builder.setAlbum(albumEdit.getText().toString());
        builder.setArtist(artistEdit.getText().toString());
        builder.setDuration(durationEdit.getText().toString());
        builder.setTitle(titleEdit.getText().toString());
        builder.setTrackNumber(trackNumberEdit.getText().toString());
        builder.setState(((ActionOption)actionSpinner.getSelectedItem()).getValue());

        return builder.build();
    }

    @Override
    public void onClick(View view) {
        // Only the five variable buttons register this listener, so every click opens the picker
        // bound to one of the fields.
        showVariablePicker(view.getId());
    }

    @Override
    protected void initView(Bundle savedInstanceState, Bundle receivedBundle) {
        setContentView(R.layout.fire_media_info);
        actionSpinner = findViewById(R.id.spinnerAction);
        titleEdit = findViewById(R.id.editTextTitle);
        albumEdit = findViewById(R.id.editTextAlbum);
        artistEdit = findViewById(R.id.editTextArtist);
        durationEdit = findViewById(R.id.editTextDuration);
        trackNumberEdit = findViewById(R.id.editTextTrackNumber);
        bindEditText(findViewById(R.id.imageButtonTitleVar), titleEdit);
        findViewById(R.id.imageButtonTitleVar).setOnClickListener(this);

        bindEditText(findViewById(R.id.imageButtonAlbumVar), albumEdit);
        findViewById(R.id.imageButtonAlbumVar).setOnClickListener(this);

        bindEditText(findViewById(R.id.imageButtonArtistVar), artistEdit);
        findViewById(R.id.imageButtonArtistVar).setOnClickListener(this);

        bindEditText(findViewById(R.id.imageButtonDurationVar), durationEdit);
        findViewById(R.id.imageButtonDurationVar).setOnClickListener(this);

        bindEditText(findViewById(R.id.imageButtonTrackNumberVar), trackNumberEdit);
        findViewById(R.id.imageButtonTrackNumberVar).setOnClickListener(this);
        // Start is stored as 0 and stop as 1; canSave reads 1 as stop.
        ActionOption[] actions = new ActionOption[] {
                new ActionOption(getString(R.string.start), 0),
                new ActionOption(getString(R.string.stop), 1)
        };
        ArrayAdapter<ActionOption> adapterActions =
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, actions);
        adapterActions.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        actionSpinner.setAdapter(adapterActions);

        // Only a first start copies the saved values in; after recreation the views keep their own
        // saved state.
        if (savedInstanceState == null && isBundleValid(receivedBundle)) {
            actionSpinner.setSelection(
                    ActionOption.indexOfValue(adapterActions,
                            receivedBundle.getInt("com.zenrotro.valmenix.STATE")));
            titleEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.TITLE"));
            albumEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.ALBUM"));
            artistEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.ARTIST"));
            trackNumberEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.TRACK_NUMBER"));
            durationEdit.setText(receivedBundle.getString("com.zenrotro.valmenix.DURATION"));
        }
    }

    @Override
    public boolean canSave() {
        // A stop is saved without any of the checks below, even with every field empty.
        if (((ActionOption)actionSpinner.getSelectedItem()).getValue() == 1) {
            return true;
        }
        // A start needs at least one of the five fields filled.
        if (titleEdit.getText().toString().isEmpty() &&
                artistEdit.getText().toString().isEmpty() &&
                albumEdit.getText().toString().isEmpty() &&
                durationEdit.getText().toString().isEmpty() &&
                trackNumberEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A duration that parses as a number must be positive; for example 0 or -5 is rejected.
        // Text that does not parse must be a variable from the picker, and is refused when it does
        // not match the pattern.
        if (! durationEdit.getText().toString().isEmpty()) {
            try {
                // Long.parseLong rejects values beyond the long range, so an over-long number such
                // as "99999999999999999999" lands in the catch, fails the pattern for lacking a
                // leading %, and is refused.
                if (Long.parseLong(durationEdit.getText().toString()) <= 0) {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                // The pattern wants a %, then at least two word characters of which the first and
                // last are not underscores, optionally followed by a bracketed number or a
                // bracketed variable. So "%len", "%arr(3)" and "%arr(%ix)" pass, while "%a" and
                // "%x_" do not.
                if (! durationEdit.getText().toString()
                        .matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        }
        // The track number follows the same rules as the duration: positive if numeric, otherwise
        // a matching variable, so "0" and "abc" are both refused.
        if (! trackNumberEdit.getText().toString().isEmpty()) {
            try {
                if (Long.parseLong(trackNumberEdit.getText().toString()) <= 0) {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                if (! trackNumberEdit.getText().toString()
                        .matches("%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)?|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)")) {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

        }
        return true;
    }
}
