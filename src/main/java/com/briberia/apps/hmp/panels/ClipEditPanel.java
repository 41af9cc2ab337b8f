/*
 * Shows one selected Clip as a vertical stack of JEditableLabel rows inside a scroll pane and
 * writes each edit back into that clip. setClip stores the clip and calls clipChanged, which
 * rebuilds the rows with buildDetailSummary and restores the scroll offset. The build walks the
 * clip's tree model two levels deep: a root header, then leaf children as rows, and group children
 * as a header followed by one row per grandchild, with every row recorded in elist. Listeners on
 * the rows push "value" changes into the clip, and certain keys start follow-up work such as a
 * thumbnail refresh, the Output#2 duration check or a Play count refresh.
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

public class ClipEditPanel extends JPanel {
	private static final long serialVersionUID = 320L;
	
	private JPanel clipDetails;
	private JScrollPane jsClipDetails;
	private JButton endEdit = new JButton();
	
	private Clip selectedClip = null;
	
	/**
	 * Passed to clip.getCellEditor for every row, so it must be set before setClip for the editors
	 * to use it.
	 */
	private int formatFilter = -1;
	
	/**
	 * Rows from the latest build only; setSummaryEditable and getOutput2Label search this list.
	 */
	private Vector<JEditableLabel> elist = new Vector<JEditableLabel>();
	
	/**
	 * Applied to each row as it is built, so the flag carries over to rows created by later
	 * rebuilds.
	 */
	private boolean isSummaryEditable = true;
	
	public void setFormatFilter(int formatFilter) {
		this.formatFilter = formatFilter;
	}
	
	public ClipEditPanel() {
		setLayout(new BorderLayout());
		clipDetails = new JPanel();
		jsClipDetails = new JScrollPane(clipDetails);
		
		jsClipDetails.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsClipDetails.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		jsClipDetails.setPreferredSize(new Dimension(350, 1000));
		jsClipDetails.setMinimumSize(new Dimension(350, 1500));
		
		jsClipDetails.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		
		// One arrow click scrolls 35 pixels, and a page click scrolls 175, which is five arrow
		// steps.
		JScrollBar sb = new JScrollBar();
		sb.setOrientation(JScrollBar.VERTICAL);
		sb.setUnitIncrement(35);
		sb.setBlockIncrement(175);
		jsClipDetails.setVerticalScrollBar(sb);
		
		add(jsClipDetails, "Center");
		setBorder(BorderFactory.createTitledBorder("Clip Details"));
	}
	
	public void setEndEditAction(AbstractAction action) {
		endEdit.setAction(action);
	}
	
	/**
	 * Returns a new panel each call; with no clip it holds only glue, and elist keeps the previous
	 * rows.
	 */
	public synchronized JPanel buildDetailSummary() {
		JPanel panel = new JPanel();
		// Kept final so each listener writes to the clip its rows were built from, even after
		// selectedClip changes.
		final Clip clip = selectedClip;
		
		if (selectedClip == null) {
			panel.add(Box.createVerticalGlue());
			return panel;
		}
		
		// Cleared first so rows from the previous build are no longer enabled, disabled or found
		// by key.
		elist.clear();
		
	    panel.removeAll();
	    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
	    
	    Object rootNode = selectedClip.getRoot();
	    Object childNode = null;
		int childCount = clip.getChildCount(rootNode);
		
		// Column 0 of a node holds its name and column 1 its value; the root header has neither
		// value nor editor.
		JEditableLabel rootLabel = new JEditableLabel(clip.getValueAt(rootNode, 0).toString(), null, null);
		rootLabel.setRootNode(true);
		panel.add(rootLabel);

	    for(int i = 0; i < childCount; i++){
		
			childNode = clip.getChild(rootNode, i);
			
			if (clip.isLeaf(childNode)) {
			    JEditableLabel leafLabel = new JEditableLabel(clip.getValueAt(childNode, 0), clip.getValueAt(childNode, 1), clip.getCellEditor(childNode, formatFilter));
			    leafLabel.setRootNode(false);
			    
			    if ("Clip name".equals(childNode))
			    	leafLabel.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
			    
			    leafLabel.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						if (event.getPropertyName().equals("value")) {
							String key = ((JEditableLabel)event.getSource()).getKey();
							// The row's key names the node to update, and column 1 is the value
							// column.
							clip.setValueAt(event.getNewValue(), key, 1);
							if (event.getPropertyName().startsWith("Video essence")) {
								clip.refreshThumbnail();
							}
							if (event.getPropertyName().startsWith("Audio essence")) {
							}

						}
					}
			    });
			    panel.add(leafLabel);
			    elist.add(leafLabel);
			    
			    // Disable based on if its editable
			    leafLabel.setEnabled(isSummaryEditable);
			} else {
			    // A non-leaf child becomes a header, and only its direct children become rows;
			    // deeper levels are not shown.
			    JEditableLabel groupLabel = new JEditableLabel(clip.getValueAt(childNode, 0), null, null);
			    groupLabel.setRootNode(true);
			    panel.add(groupLabel);
			    
			    for (int j = 0; j < clip.getChildCount(childNode); j++) {
			    	Object childNode2 = clip.getChild(childNode, j);
			    	Object name = clip.getValueAt(childNode2, 0);
				    Object value = clip.getValueAt(childNode2, 1);
				    TableCellEditor editor = clip.getCellEditor(childNode2, formatFilter);
				    
				    final JEditableLabel valueLabel = new JEditableLabel(name, value, editor);
				    
				    if (name.equals("Video essence Output#2")) {
				    }
				    valueLabel.setRootNode(false);
				    
				    valueLabel.addPropertyChangeListener(new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent event) {
							if (event.getPropertyName().equals("value")) {
								JEditableLabel source = ((JEditableLabel)event.getSource());
								// If setValueAt throws InvalidParameterException, the catch puts
								// the old value back on the row and shows the message.
								try {
									clip.setValueAt(event.getNewValue(), source.getKey(), 1);
									// A new Output#1 refreshes the thumbnail and can clear
									// Output#2 when the durations differ.
									if (source.getKey().startsWith("Video essence Output#1")) {
										clip.refreshThumbnail();
										handleOutput2Validation(event.getNewValue());
									} else if (source.getKey().startsWith("Video essence Output#2")) {
									} else if (source.getKey().startsWith("Audio essence")) {
									} else if (source.getKey().startsWith("Play count")) {
										// Rereads the stored loop count from the clip into every
										// Play count row, so a change to Play count or Infinite
										// Loop shows the value the clip kept.
										for (JEditableLabel label : elist) {
											if (label.getKey().startsWith("Play count")) {
												label.setValue(new Integer(selectedClip.getBodyLoop()));
											}
										}
									} else if (source.getKey().startsWith("Infinite Loop")) {
										for (JEditableLabel label : elist) {
											if (label.getKey().startsWith("Play count")) {
												label.setValue(new Integer(selectedClip.getBodyLoop()));
											}
										}
									}

								} catch (InvalidParameterException e) {
									// revert to old value
									((JEditableLabel)event.getSource()).revertValue(event.getOldValue());
									U.errmsg(ClipEditPanel.this, e.getMessage());
								}
							}
						}
				    });
				    panel.add(valueLabel);
				    elist.add(valueLabel);
				    
				    // Disable based on if its editable
				    valueLabel.setEnabled(isSummaryEditable);
			    }
			}
	    }
    	panel.add(Box.createVerticalGlue());
	    
		return panel;
	}
	
	public void setClip(Clip clip) {
		selectedClip = clip;
		clipChanged();
	}
	
	private void clipChanged() {
		jsClipDetails.setVisible(true);
		// The offset is read before the viewport is replaced and restored afterwards, so a rebuild
		// leaves the view where it was.
		int pos = jsClipDetails.getVerticalScrollBar().getValue();
		
		clipDetails = buildDetailSummary();
		jsClipDetails.setViewportView(clipDetails);
		jsClipDetails.getVerticalScrollBar().setValue(pos);
	}
	
	/**
	 * Clears Output#2 when its duration differs from the new Output#1; for example, 10 s against
	 * 12 s clears it, while 10 s against 10 s keeps it. It also returns early when the value is
	 * not a VideoEssence, or when there is no clip, video body or key essence.
	 */
	private void handleOutput2Validation(Object newValue) {
		if (!(newValue instanceof VideoEssence))
			return;
		if (selectedClip == null || selectedClip.getVideoBody() == null)
			return;

		VideoEssence output1 = (VideoEssence)newValue;
		VideoEssence output2 = selectedClip.getVideoBody().getKeyEssence();
		
		if (output2 == null)
			return;
			
		if (output2.getDurationInSeconds() != output1.getDurationInSeconds()) {
			JEditableLabel label = getOutput2Label();
			// Clears the row's shown value and also nulls the body's key UID, so the row and the
			// model agree.
			label.setEditorValue(null);
			label.refreshValue();
			selectedClip.getVideoBody().setBodyKeyUID(null);
		}
	}
	
	private JEditableLabel getOutput2Label() {
		if (elist == null)
			return null;
		for (JEditableLabel label : elist) {
			if (label.getKey().equals("Video essence Output#2"))
				return label;
		}
		return null;
	}
	
	/**
	 * Updates the rows that exist now and stores the flag for rows built later.
	 */
	public void setSummaryEditable(boolean isSummaryEditable) {
		this.isSummaryEditable = isSummaryEditable;
		for (JEditableLabel label : elist)
			label.setEnabled(isSummaryEditable);
	}
}
