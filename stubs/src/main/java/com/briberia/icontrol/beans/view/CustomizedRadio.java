/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A titled group of radio buttons, placed in the cells given for each, that reports the index chosen to
 * SelectionListeners.
 */
package com.briberia.icontrol.beans.view;

import com.briberia.icontrol.beans.MTBeanConstants;
import com.briberia.icontrol.beans.MTGridLayout;
import com.briberia.icontrol.beans.MTGridLayoutConstraint;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class CustomizedRadio extends JPanel implements SelectableObject {
	private static final long serialVersionUID = 1L;

	private final TitledBorder border;
	private final JPanel insidePanel;
	private final int[][] positions;
	private JRadioButton[] buttons = new JRadioButton[0];
	private final List<SelectionListener> listeners = new CopyOnWriteArrayList<SelectionListener>();

	/** positions[i] = {row, column} of button i in a grid of rows x cols. */
	public CustomizedRadio(String title, int rows, int cols, int[][] positions) {
		super(new BorderLayout());
		this.positions = positions;
		border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, MTBeanConstants.fnt10);
		setBorder(border);
		insidePanel = new JPanel(new MTGridLayout(rows, cols));
		add(insidePanel, BorderLayout.CENTER);
	}

	/** Creates one button per label, enabled as given; visible shows or hides the group. */
	public void updateGui(String[] labels, boolean[] enabled, boolean visible) {
		for (JRadioButton b : buttons) {
			insidePanel.remove(b);
		}
		ButtonGroup group = new ButtonGroup();
		buttons = new JRadioButton[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			buttons[i] = new JRadioButton(labels[i]);
			buttons[i].setFont(MTBeanConstants.fnt10);
			buttons[i].setEnabled(enabled[i]);
			buttons[i].addActionListener(e -> {
				for (SelectionListener l : listeners) {
					l.select(this, index);
				}
			});
			group.add(buttons[i]);
			insidePanel.add(buttons[i], new MTGridLayoutConstraint(positions[i][0], positions[i][1], 1, 1));
		}
		setVisible(visible);
		revalidate();
	}

	/** Selects button value[0] without telling the listeners. */
	public void updateValue(int[] value) {
		if (value.length > 0 && value[0] >= 0 && value[0] < buttons.length) {
			buttons[value[0]].setSelected(true);
		}
	}

	public void updateTitle(String title) {
		border.setTitle(title);
		repaint();
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public JPanel getInsidePanel() {
		return insidePanel;
	}

	public void killIt() {
		listeners.clear();
	}
}
