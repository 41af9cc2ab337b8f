/*
 * Renders each Work in a Swing list as a horizontal row that is built fresh on every call. The row
 * holds a row-number label, a fixed 80-pixel bordered box, and a vertical stack of name, state,
 * elapsed, ETA and progress labels. getListCellRendererComponent casts the value to Work and joins
 * the three parts with BoxLayout and struts. It then picks the background and border from the
 * selection flag and the row parity.
 */
package com.briberia.apps.hmp.work.ui.renderer;

import com.briberia.apps.hmp.work.model.Work;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class AudioEncodeRenderer implements WorkRenderer {

	/**
	 * inner pads the content by 3 px; combo wraps that padding in a 1 px grey line and is used
	 * only for the selected row.
	 */
	final Border inner = new EmptyBorder(3, 3, 3, 3);
	final Border outer = new LineBorder(Color.GRAY, 1);
	final Border combo = BorderFactory
			.createCompoundBorder(outer, inner);

	/**
	 * Row colours: even indexes are white, odd indexes light grey, and selected rows pale blue.
	 */
	public final Color ODD = new Color(244, 244, 244);
	public final Color EVEN = new Color(255, 255, 255);
	public final Color SELECTED = new Color(233, 233, 255);

	private String name = "Audio Encode Renderer";

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Component getListCellRendererComponent(JList list, 
												  Object value, 
												  int index,
												  boolean isSelected, 
												  boolean cellHasFocus) {

		// A new panel is made on each call, so no state carries over between rows; the value must
		// be a Work or the cast fails with ClassCastException.
		JPanel panel = new JPanel();

		/*
		 * The renderer will get the Work
		 */
		Work work = (Work)value;

		panel.setOpaque(true);

		// Initial empty border around the panel
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		// X_AXIS BoxLayout places the parts left to right in the order they are added.
		panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));

		/*
		 * The cell is divided into 3 vertical panels
		 *
		 * 1) Numbering area of the row
		 * 2) Optional thumbnail image area
		 * 3) Description area
		 */
		panel.add(getNumberingPanel(index));
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getThumbnail());
		panel.add(Box.createHorizontalStrut(10));
		panel.add(getWorkPanel(work));
		// Glue added last takes up the spare width, so the three parts stay packed against the
		// left edge.
		panel.add(Box.createHorizontalGlue());

		if (isSelected) {
			panel.setBackground(SELECTED);
			panel.setBorder(combo);

		} else {
			panel.setBorder(inner);

			// Parity of the zero-based index: row 0 is EVEN (white) and row 1 is ODD (grey).
			if ((index % 2) == 0)
				panel.setBackground(EVEN);
			else
				panel.setBackground(ODD);
		}

		return panel;
	}
	/**
	 * Order of the row.  This panel only shows the row number
	 */
	private JComponent getNumberingPanel(int index) {

		// The index is zero-based, so the first row reads " #1".
		JLabel label = new JLabel(" #" + (index + 1));

		// Equal minimum and preferred sizes hold the column at 35 by 50 px, so the numbers line up
		// across rows.
		Dimension dim = new Dimension(35, 50);

		label.setOpaque(false);
		label.setMinimumSize(dim);
		label.setPreferredSize(dim);

		return label;
	}

	private JComponent getThumbnail() {

		/*
		 * Create a panel with specific size
		 * in which we can draw the thumbnail
		 *
		 */
		JPanel panel = new JPanel();
		Dimension dim =new Dimension(80,80);
		// A null layout plus equal minimum, preferred and maximum sizes keeps BoxLayout from
		// stretching or shrinking the 80 by 80 box.
		panel.setLayout(null);
		panel.setSize(dim);
		panel.setPreferredSize(dim);
		panel.setMinimumSize(dim);
		panel.setMaximumSize(dim);

		panel.setBorder(new LineBorder(Color.GRAY,1));

		return panel;
	}

	private JComponent getWorkPanel(Work work) {

		JPanel panel = new JPanel();

		Font baseFont = panel.getFont();
		// Same family and style as the panel's default font, but fixed at 12 points; every label
		// in this stack uses it, and a null state shows as "none".
		Font f = new Font(baseFont.getFamily(), baseFont.getStyle(), 12);

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// Transparent, so the row background chosen by the caller shows through.
		panel.setOpaque(false);

		// Workname
		JLabel workname = null;
		workname = new JLabel("<html><b>Name:</b> " + work.toString() + "</b></html>");
		workname.setFont(f);
		workname.setOpaque(false);
		panel.add(workname);

		// State
		JLabel state = new JLabel("<html><b>State:</b>  " + (work.getState() != null ? work.getState() : "none" ) + "</html>");
		state.setFont(f);
		state.setOpaque(false);
		panel.add(state);

		// elapsed: 0h 22m 34s
		JLabel elapsed = new JLabel("<html><b>Elapsed:</b>  " + "0h 22m 34s" + "</html>");
		elapsed.setFont(f);
		elapsed.setOpaque(false);
		panel.add(elapsed);

		// eta: 4h 01m 26s
		JLabel eta = new JLabel("<html><b>ETA:</b>  " + "4h 01m 26s" + "</html>");
		eta.setFont(f);
		eta.setOpaque(false);
		panel.add(eta);

		// Progress
		JLabel progress = new JLabel("<html><b>Progress:</b>  " + work.getProgress() + 
				" of " + work.getMaxProgress() + "</html>");
		// Progress is shown as the raw pair, for example "3 of 10", with no percentage.
		progress.setFont(f);
		progress.setOpaque(false);
		panel.add(progress);


		return panel;
	}
}
