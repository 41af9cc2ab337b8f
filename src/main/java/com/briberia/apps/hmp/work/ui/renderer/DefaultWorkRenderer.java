/*
 * Renders each Work as a new ProgressPanel that holds its toString text in a left-aligned flow.
 * The panel's working flag and progress ratio are copied from the Work so that the panel can paint
 * its percentage and bar. Background and border follow the selection and alternating-row rule.
 */
package com.briberia.apps.hmp.work.ui.renderer;

import com.briberia.apps.hmp.work.model.Work;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class DefaultWorkRenderer implements WorkRenderer {
	
	final Border inner = new EmptyBorder(3, 3, 3, 3);
	final Border outer = new LineBorder(Color.GRAY, 1);
	final Border combo = BorderFactory
			.createCompoundBorder(outer, inner);
	
	public final Color ODD = new Color(244, 244, 244);
	public final Color EVEN = new Color(255, 255, 255);
	public final Color SELECTED = new Color(233, 233, 255);		
	
	private String name = "Default Work Renderer";

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		ProgressPanel p = new ProgressPanel();

		/*
		 * The renderer will get the Work
		 */
		Work work = (Work)value;


		// All Works should have an associated progress.
		p.setWorking(work.isWorking());
		
		// The long overload turns current over max into a ratio, for example 3 of 12 becomes 0.25,
		// and a max of 0 gives 0.
		p.setProgress(work.getProgress(), work.getMaxProgress());

		

		p.setOpaque(true);

		// Initial empty border around the panel
		p.setBorder(new EmptyBorder(3, 3, 3, 3));
		p.setLayout(new FlowLayout(FlowLayout.LEADING));
		p.add(new JLabel(work.toString()));

		if (isSelected) {
			p.setBackground(SELECTED);
			p.setBorder(combo);

		} else {
			p.setBorder(inner);

			// Even zero-based indexes are white and odd ones light grey.
			if ((index % 2) == 0)
				p.setBackground(EVEN);
			else
				p.setBackground(ODD);
		}

		return p;
	}

}
