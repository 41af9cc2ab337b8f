/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A check box that reports its state to SelectionListeners.
 */
package com.briberia.icontrol.beans.view;

import com.briberia.icontrol.beans.MTBeanConstants;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CheckBox2 extends JPanel implements SelectableObject {
	private static final long serialVersionUID = 1L;

	private final JCheckBox box;
	private final List<SelectionListener> listeners = new CopyOnWriteArrayList<SelectionListener>();

	/** rows, cols, row, col: the host's placement of the box; ref: not used here. */
	public CheckBox2(String text, int rows, int cols, int row, int col, boolean selected, Object ref) {
		super(new BorderLayout());
		box = new JCheckBox(text, selected);
		box.setFont(MTBeanConstants.fnt10);
		box.addActionListener(e -> {
			for (SelectionListener l : listeners) {
				l.select(this, box.isSelected() ? 1 : 0);
			}
		});
		add(box, BorderLayout.CENTER);
	}

	public void setCheckBoxText(String text) {
		box.setText(text);
	}

	/** Shows value[0] (1 checked) without telling the listeners. */
	public void updateValue(int[] value) {
		box.setSelected(value.length > 0 && value[0] == 1);
	}

	public void addSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void killIt() {
		listeners.clear();
	}
}
