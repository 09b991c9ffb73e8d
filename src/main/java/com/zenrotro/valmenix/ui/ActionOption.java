/*
 * Pairs a label with an integer code for spinner lists; an ArrayAdapter shows the label through
 * toString.
 */
package com.zenrotro.valmenix.ui;

import android.widget.ArrayAdapter;

public class ActionOption {

    private String label;
    private int value;

    public ActionOption(String label, int value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Scans in order and returns the first matching position, or 0 when no item matches, so an
     * unknown code selects the first entry.
     */
    public static int indexOfValue(ArrayAdapter<ActionOption> adapter, int value) {

        int result = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getValue() == value) {
                result = i;
                break;
            }
        }

        return result;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
