/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A horizontal slider bound to a numeric parameter described by an MTSliderInfo; sends the value when the
 * user lets go of it.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTSliderInfo;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JSlider;

public class MTSliderH extends MTBean {
	private static final long serialVersionUID = 1L;

	private final JSlider slider = new JSlider();
	private final JLabel valueLabel = new JLabel();
	private String unit = "";

	public MTSliderH() {
		setLayout(new BorderLayout(4, 0));
		add(titleLabel, BorderLayout.NORTH);
		add(slider, BorderLayout.CENTER);
		add(valueLabel, BorderLayout.EAST);
		valueLabel.setFont(MTBeanConstants.fnt10);
		slider.addChangeListener(e -> {
			valueLabel.setText(slider.getValue() + " " + unit);
			if (!slider.getValueIsAdjusting()) {
				send(Integer.valueOf(slider.getValue()));
			}
		});
	}

	protected void showInfo(Object info) {
		if (!(info instanceof MTSliderInfo)) {
			return;
		}
		MTSliderInfo si = (MTSliderInfo) info;
		unit = si.unit == null ? "" : si.unit;
		titleLabel.setText(si.name);
		slider.setMinimum((int) si.min);
		slider.setMaximum((int) si.max);
	}

	protected void showValue(Object value) {
		if (value instanceof Number) {
			slider.setValue(((Number) value).intValue());
		}
	}
}
