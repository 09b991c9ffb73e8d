package com.zenrotro.valmenix.ui.dialogs;

import java.io.Serializable;

/**
 * One variable offered by the picker: the text inserted and the label shown.
 */
public class VariableItem implements Serializable {

    private final String name;
    private final String label;

    public VariableItem(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return label;
    }
}
