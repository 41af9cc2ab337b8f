/*
 * Combo box model that can mark items as disabled so they cannot be selected, keeping the flags in
 * a BitSet by item position.
 */
package com.briberia.apps.hmp.model;

import java.util.BitSet;

import javax.swing.DefaultComboBoxModel;

public class DisableableComboBoxModel extends DefaultComboBoxModel {
    private static final long serialVersionUID = 1L;

    /** Flags for disabled items */
    private BitSet disabled;
    
    public DisableableComboBoxModel() {
        super();
        disabled = new BitSet(32);
    }
    
    public boolean isDisabledItem(final int index) {
        boolean disable = false;
        // A negative index, such as -1 for no item, is reported as enabled.
        if (index >= 0) {
            disable = disabled.get(index);
        }
        return disable;
    }
    
    public void setDisabledItem(final Object item, final boolean disable) {
        int index = super.getIndexOf(item);
        if (index >= 0) {
            disabled.set(index, disable);
        }
    }
    
    public void setSelectedItem(final Object item) {
        int index = getIndexOf(item);
        // Items that are not in the list, or that are disabled, are ignored, leaving the current
        // selection unchanged.
        if (index >=0) {
            if (!disabled.get(index)) {
                super.setSelectedItem(item);
            }
        }
    }

}
