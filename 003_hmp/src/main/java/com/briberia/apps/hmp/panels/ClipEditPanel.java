/*
 * Shows the fields of one Clip as a scrolling column of editable labels, built from the clip's
 * tree model. setClip stores the clip and rebuilds the column while keeping the scroll position.
 * buildDetailSummary gives each leaf child of the root one label, and each inner child a header
 * plus one label per child of its own. Edits fire "value" events that write back through
 * model.setValueAt. Depending on the row's key, they then refresh the thumbnail, clear a
 * mismatched Output#2 essence or resync the play count label. elist collects the editable labels,
 * so the resync steps and setSummaryEditable can reach them.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.VideoEssence;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableCellEditor;

public class ClipEditPanel extends JPanel {
	private static final long serialVersionUID = 320L;
	private JPanel clipDetails;
	private JScrollPane jsClipDetails;
	private JButton endEdit = new JButton();

	/**
	 * The clip on display. When it is null, a rebuild yields only vertical glue.
	 */
	private Clip selectedClip = null;
	/**
	 * Passed to getCellEditor for every row. It is -1 until setFormatFilter is called, and a new
	 * value takes effect only at the next rebuild.
	 */
	private int formatFilter = -1;
	/**
	 * Holds the editable labels of the current build in display order; header labels are never
	 * added. It is cleared at the start of each rebuild.
	 */
	private Vector<JEditableLabel> elist = new Vector<JEditableLabel>();
	/**
	 * Applied to every label as it is built, so the setting carries over when another clip is
	 * shown.
	 */
	private boolean isSummaryEditable = true;

	public ClipEditPanel(ClipListPropertiesPanel parent) {
		setLayout(new BorderLayout());
		clipDetails = new JPanel();
		jsClipDetails = new JScrollPane(clipDetails);

		jsClipDetails.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsClipDetails.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		jsClipDetails.setPreferredSize(new Dimension(350, 1000));
		jsClipDetails.setMinimumSize(new Dimension(350, 1500));
		jsClipDetails.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		JScrollBar bar = new JScrollBar(JScrollBar.VERTICAL);
		// Arrow clicks scroll the details by 35 pixels, and clicks in the track scroll by 175.
		bar.setUnitIncrement(35);
		bar.setBlockIncrement(175);
		jsClipDetails.setVerticalScrollBar(bar);
		add(jsClipDetails, BorderLayout.CENTER);
		setBorder(BorderFactory.createTitledBorder("Clip Details"));
	}
	
	public void setFormatFilter(int format) {
		formatFilter = format;
	}
	
	public void setEndEditAction(AbstractAction a) {
		endEdit.setAction(a);
	}
	
	/**
	 * Builds and returns a new panel on every call; clipChanged is what puts that panel into the
	 * viewport.
	 */
	public synchronized JPanel buildDetailSummary() {
		JPanel p = new JPanel();
		// model refers to the same clip as selectedClip. The listeners below capture model, so
		// their setValueAt calls go to the clip that was current when the labels were built.
		Clip model = selectedClip;

		// Clean the UI
		if (selectedClip != null) {
			elist.clear();
			p.removeAll();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

			// Create a new one
			Object rootNode = selectedClip.getRoot();
			Object node = null;
			Object node2 = null;
			int i = 0;
			// Only two levels are walked: the root's children and their children. Deeper nodes get
			// no label.
			int count = model.getChildCount(rootNode);

			// Name and that's all
			JEditableLabel el = new JEditableLabel(model.getValueAt(rootNode, 0).toString(), null, null);
			el.setRootNode(true);
			p.add(el);

			for (i = 0; i < count; i++) {
				node = model.getChild(rootNode, i);
				if (model.isLeaf(node)) {
					// Leaf nodes get one editable label each
					el = new JEditableLabel(model.getValueAt(node, 0), model.getValueAt(node, 1), model.getCellEditor(node, formatFilter));
					el.setRootNode(false);
					if("Clip name".equals(node))
						el.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
					el.addPropertyChangeListener(new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							if (evt.getPropertyName().equals("value")) {
								String key = ((JEditableLabel) evt.getSource()).getKey();
								// Writes the edit to column 1 of the row named by the label's key.
								// Rows whose key starts with "Video essence" also refresh the clip
								// thumbnail.
								model.setValueAt(evt.getNewValue(), key, 1);
								if(key.startsWith("Video essence")){
									// Clip thumb might have changed
									model.refreshThumbnail();
								}
								if(key.startsWith("Audio essence")){
								}
							}
						}
					});
					p.add(el);
					elist.add(el);
					el.setEnabled(isSummaryEditable);
				} else {
					// Intermediate nodes get a header label followed by one label per child

					el = new JEditableLabel(model.getValueAt(node, 0), null, null);
					el.setRootNode(true);
					p.add(el);

					// Children of an inner node get their own labels right under its header, with
					// the same title, value and editor lookup as leaves.
					for (int j = 0; j < model.getChildCount(node); j++) {
						node2 = model.getChild(node, j);
						Object title = model.getValueAt(node2, 0), value = model.getValueAt(node2, 1);
						TableCellEditor edit = model.getCellEditor(node2, formatFilter);
						JEditableLabel el2 = new JEditableLabel(title, value, edit);
						if(title.equals("Video essence Output#2")) {
						}
						el2.setRootNode(false);
						el2.addPropertyChangeListener(new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								if (evt.getPropertyName().equals("value")) {
									JEditableLabel l = (JEditableLabel) evt.getSource();
									try{
										// this line can throw a validation exception
										model.setValueAt(evt.getNewValue(), l.getKey(), 1);
										if (l.getKey().startsWith("Video essence Output#1")) {
											// Clip thumb might have changed
											model.refreshThumbnail();
											// Runs only after the model has accepted the new
											// Output#1 value, because Output#2 is checked against
											// it.
											handleOutput2Validation(evt.getNewValue());
										} else if (l.getKey().startsWith("Video essence Output#2")
												|| l.getKey().startsWith("Audio essence")) {
											// all done in the model
										}else if(l.getKey().startsWith("Play count")) {
											// After a Play count edit, the clip's body loop is
											// read back into every Play count label. The label
											// then shows what the clip stored rather than what was
											// typed.
											int count = -1;
											for (Iterator iterator = elist.iterator(); iterator.hasNext();) {
												JEditableLabel temp = (JEditableLabel) iterator.next();
												if(temp.getKey().startsWith("Play count")) {
													count = selectedClip.getBodyLoop();
													temp.setValue(new Integer(count));
												}
											}
										}else if(l.getKey().startsWith("Infinite Loop")) {
											// Refresh the play count label from the clip
											int count = -1;
											// An Infinite Loop edit resyncs the Play count labels
											// from getBodyLoop in the same way.
											for (Iterator iterator = elist.iterator(); iterator.hasNext();) {
												JEditableLabel temp = (JEditableLabel) iterator.next();
												if(temp.getKey().startsWith("Play count")) {
													count = selectedClip.getBodyLoop();
													temp.setValue(new Integer(count));
												}
											}
										}
									} catch (InvalidParameterException e) {
										// undo the change
										((JEditableLabel)evt.getSource()).revertValue(evt.getOldValue());
										// Errors are shown over this panel, and the edit has
										// already been undone at this point.
										U.errmsg(ClipEditPanel.this, e.getMessage());
									}
								}
							}
						});
						p.add(el2);
						elist.add(el2);
						el2.setEnabled(isSummaryEditable);
					}
				}
			}
		}
		// The glue pushes the rows to the top when they are shorter than the viewport.
		p.add(Box.createVerticalGlue());
		return p;
	}
	
	public void setClip(Clip clip) {
		this.selectedClip = clip;
		clipChanged();
	}
	
	private void clipChanged() {
		jsClipDetails.setVisible(true);
		
		// Keep the current scroll position
		int prevVScrollPos = jsClipDetails.getVerticalScrollBar().getValue();
		clipDetails = buildDetailSummary();
		jsClipDetails.setViewportView(clipDetails);
		jsClipDetails.getVerticalScrollBar().setValue(prevVScrollPos);
	}
	
	/**
	 * Clear the output#2 essence when its duration no longer matches the
	 * essence set on output#1.
	 * 
	 * @param vprop the new output#1 value
	 */
	private void handleOutput2Validation(Object vprop) {
		// Validate this value as it is the parent of the next editor
		if (vprop instanceof VideoEssence && selectedClip != null
				&& selectedClip.getVideoBody() != null) {
			// Example: if Output#1 is now a 30 s essence and the body's key essence lasts 20 s,
			// the Output#2 label is emptied and the body key UID is set to null. With equal
			// durations, or with no key essence, nothing changes.
			VideoEssence essenceo1 = (VideoEssence) vprop;
			VideoEssence essenceo2 = selectedClip.getVideoBody()
					.getKeyEssence();
			if (essenceo2 != null
					&& essenceo2.getDurationInSeconds() != essenceo1
							.getDurationInSeconds()) {

				// The label is emptied and redrawn first, then the body's key reference is cleared
				// in the model.
				JEditableLabel output2Label = getOutput2Label();
				output2Label.setEditorValue(null);
				output2Label.refreshValue();
				selectedClip.getVideoBody().setBodyKeyUID(null);
			}
		}
	}

	/**
	 * Return the label showing the output#2 value.
	 */
	private JEditableLabel getOutput2Label() {
		if (elist != null) {
			// A linear search that compares keys exactly and returns the first match; it returns
			// null if no label has the key "Video essence Output#2".
			for (Iterator iterator = elist.iterator(); iterator.hasNext();) {
				JEditableLabel label = (JEditableLabel) iterator.next();
				if (label.getKey().equals("Video essence Output#2"))
					return label;
			}
		}
		return null;
	}
	
	/**
	 * Stores the flag for later rebuilds and applies it at once to every label in elist.
	 */
	public void setSummaryEditable(boolean enableSummaryEdition) {
		this.isSummaryEditable = enableSummaryEdition;
		for (Iterator iterator = elist.iterator(); iterator.hasNext();) {
			JEditableLabel row = (JEditableLabel) iterator.next();
			row.setEnabled(enableSummaryEdition);
		}
	}
}
