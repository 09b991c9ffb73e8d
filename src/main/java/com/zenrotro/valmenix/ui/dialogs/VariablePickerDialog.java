/*
 * Shows a list dialog of VariableItem labels taken from its arguments; tapping an entry hands that
 * item's name and the request id to the hosting activity's insertText. The request id lets one
 * activity use several pickers and tell their answers apart. Cancel closes without calling back.
 */
package com.zenrotro.valmenix.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.valmenix.R;

import java.util.ArrayList;

/**
 * Lists the host's variables and hands the picked one to the activity, which must implement
 * TextInsertListener.
 */
public class VariablePickerDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * The tag under which callers are expected to show the dialog, so they can find it again.
     */
    public static final String DIALOG_TAG = VariablePickerDialog.class.getName();

    public interface TextInsertListener {
        void insertText(int requestId, String text);
    }

    /**
     * Filled in onCreateDialog; onClick indexes it by the same positions as the labels.
     */
    private ArrayList<VariableItem> variables;

    /**
     * Everything goes into the arguments bundle rather than fields, so a dialog recreated by the
     * system rebuilds the same list.
     */
    public static VariablePickerDialog newInstance(int requestId, ArrayList<VariableItem> variables) {
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);
        args.putSerializable("variables", variables);
        VariablePickerDialog dialog = new VariablePickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each label is the item's toString, that is its label, not the name that gets inserted.
        variables = (ArrayList<VariableItem>) getArguments().getSerializable("variables");
        CharSequence[] labels = new CharSequence[variables.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = variables.get(i).toString();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pick_variable)
                .setItems(labels, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * which is the tapped row's index. An activity that doesn't implement TextInsertListener makes
     * the cast throw ClassCastException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((TextInsertListener) getActivity()).insertText(getArguments().getInt("request_id"), variables.get(which).getName());
    }
}
