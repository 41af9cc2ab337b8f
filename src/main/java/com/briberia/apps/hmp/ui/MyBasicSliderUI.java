package com.briberia.apps.hmp.ui;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.panels.MyBoundedRangeModel;
import com.briberia.apps.hmp.tools.ImageCache.SmartImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Slider UI (horizontal) that also paints, over the track, the inner range
 * getInnerValue1()..getInnerValue2() of a {@link MyBoundedRangeModel}, and paints the thumb
 * with ImageManager.sliderThumb only when the model's isDrawThumb() is true.
 * With any other model it paints as BasicSliderUI.
 */
public class MyBasicSliderUI extends BasicSliderUI {

	private static final Color innerRangeColor = new Color(0, 75, 155);

	public MyBasicSliderUI(JSlider slider) {
		super(slider);
	}

	@Override
	public void paintTrack(Graphics g) {
		super.paintTrack(g);
		if (slider.getModel() instanceof MyBoundedRangeModel) {
			MyBoundedRangeModel model = (MyBoundedRangeModel) slider.getModel();
			int x1 = xPositionForValue(model.getInnerValue1());
			int x2 = xPositionForValue(model.getInnerValue2());
			int y = trackRect.y + trackRect.height / 2 - 2;
			g.setColor(innerRangeColor);
			g.fillRect(Math.min(x1, x2), y, Math.abs(x2 - x1), 5);
		}
	}

	@Override
	public void paintThumb(Graphics g) {
		if (slider.getModel() instanceof MyBoundedRangeModel && !((MyBoundedRangeModel) slider.getModel()).isDrawThumb()) {
			return;
		}
		SmartImage thumb = ImageManager.sliderThumb;
		if (thumb == null) {
			super.paintThumb(g);
			return;
		}
		thumb.paintIcon(slider, g, thumbRect.x + (thumbRect.width - thumb.getIconWidth()) / 2,
				thumbRect.y + (thumbRect.height - thumb.getIconHeight()) / 2);
	}

	@Override
	protected Dimension getThumbSize() {
		SmartImage thumb = ImageManager.sliderThumb;
		if (thumb == null) {
			return super.getThumbSize();
		}
		return new Dimension(thumb.getIconWidth(), thumb.getIconHeight());
	}
}
