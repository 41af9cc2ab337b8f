package com.briberia.apps.hmp.ui;

import com.briberia.apps.hmp.model.DisableableComboBoxModel;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box renderer that greys out the items a {@link DisableableComboBoxModel} marks as
 * disabled, without selection highlight, and shows the disabled tooltip on them.
 */
public class DisableableComboBoxRenderer extends BasicComboBoxRenderer {

	private static final long serialVersionUID = 1L;

	private final DisableableComboBoxModel model;

	private String disabledTooltip;

	public DisableableComboBoxRenderer(DisableableComboBoxModel model) {
		this.model = model;
	}

	public void setDisabledTooltip(String disabledTooltip) {
		this.disabledTooltip = disabledTooltip;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		boolean disabled = model.isDisabledItem(index);
		setEnabled(!disabled);
		if (disabled) {
			setBackground(list.getBackground());
			setForeground(list.getForeground());
		}
		setToolTipText(disabled ? disabledTooltip : null);
		return this;
	}
}
