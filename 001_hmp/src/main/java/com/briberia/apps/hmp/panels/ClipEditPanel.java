/*
 * Shows the properties of one Clip as a vertical list of JEditableLabel rows inside a scroll pane.
 * setClip stores the clip and calls clipChanged, which rebuilds the rows with buildDetailSummary
 * and restores the previous scroll position. The clip acts as its own tree model. Its root becomes
 * a header row, each leaf child an editable row, and each non-leaf child a header followed by
 * editable rows for its children. Edits are written back into the clip under the row's key. elist
 * keeps the rows of the current build so that one edit can refresh the others.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.JEditableLabel;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.data.Clip;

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

/**
 * Panel that displays clip property detail
 */
public class ClipEditPanel extends JPanel {

    private static final long serialVersionUID = 320L;
    private JPanel clipDetails;
    private JScrollPane jsClipDetails;
    private JButton endEdit = new JButton();
    private Clip selectedClip = null;
    /**
     * Passed to clip.getCellEditor for every row; it starts at -1 and a new value only affects
     * rows built by the next rebuild.
     */
    private int formatFilter = -1;
    /**
     * Rows of the latest build with a clip, including group headers but not the top root header;
     * the Play count refresh iterates it.
     */
    private Vector<JEditableLabel> elist = new Vector<JEditableLabel>();

    /**
     * Creates a new instance of ClipEditPanel
     */
    public ClipEditPanel() {

        setLayout(new BorderLayout());

        clipDetails = new JPanel();

        jsClipDetails = new JScrollPane(clipDetails);
        jsClipDetails.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsClipDetails.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jsClipDetails.setPreferredSize(new Dimension(350, 1000));
        jsClipDetails.setMinimumSize(new Dimension(350, 1500));
        jsClipDetails.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Replaces the default vertical bar so arrow steps move 35 pixels and page steps 175
        // pixels through the row list.
        JScrollBar rightScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        rightScrollBar.setUnitIncrement(35);
        rightScrollBar.setBlockIncrement(175);
        jsClipDetails.setVerticalScrollBar(rightScrollBar);
        add(jsClipDetails, BorderLayout.CENTER);
        setBorder(BorderFactory.createTitledBorder("Clip Details"));
    }

    /**
     * Sets the format filter
     *
     * @param formatFilter
     */
    public void setFormatFilter(int formatFilter) {
        // Only stored; it takes effect when setClip next triggers a rebuild.
        this.formatFilter = formatFilter;
    }

    /**
     * Sets an action for the endEdit button
     *
     * @param action
     */
    public void setEndEditAction(AbstractAction action) {
        endEdit.setAction(action);
    }

    /**
     * Builds the detail summary list
     *
     * @return JPanel
     */
    public synchronized JPanel buildDetailSummary() {
        // The listeners write to this captured clip, so rows from an old build keep editing the
        // clip they were built for; the Play count refresh, in contrast, reads the current
        // selectedClip.
        final Clip clip = selectedClip; // keep local ptr to clip for later reference by the listeners
        JPanel p = new JPanel();

        // With no clip, the result is an empty panel with only the glue, and elist keeps the rows
        // of the previous build.
        if (selectedClip != null) {
            elist.clear();
            p.removeAll();
            p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
            Object root = selectedClip.getRoot();
            Object parent = root;
            Object child = null;
            Object prevNode = null;
            int pos = 0;
            int n = clip.getChildCount(parent);
            // The root header shows the root's column 0 text, with no value and no editor, so it
            // cannot be edited.
            JEditableLabel jEditableLabel = new JEditableLabel(clip.getValueAt(root, 0).toString(), null, null);
            jEditableLabel.setRootNode(true);
            p.add(jEditableLabel);

            // The walk covers just two levels: children of the root, then the children of each
            // non-leaf child. Those grandchildren become editable rows whether or not they are
            // leaves.
            for (int i = 0; i < n; i++) {
                child = clip.getChild(parent, i);
                if (clip.isLeaf(child)) {
                    JEditableLabel jEl = new JEditableLabel(clip.getValueAt(child, 0), clip.getValueAt(child, 1), clip.getCellEditor(child, formatFilter));
                    jEl.setRootNode(false);
                    // The node object is compared to the string itself, so only a node equal to
                    // "Clip name" gets the invalid-character tooltip.
                    if ("Clip name".equals(child)) {
                        jEl.setErrorTooltipText("You entered one ore more invalid character * | \\ / : \" < > ?");
                    }
                    jEl.addPropertyChangeListener(new PropertyChangeListener() {
                        @Override
                        public void propertyChange(PropertyChangeEvent e) {
                            if (e.getPropertyName().equals("value")) {
                                // The row key names the property, and column 1 is where the clip
                                // stores its value.
                                String cmd = ((JEditableLabel) e.getSource()).getKey();
                                // Unlike the nested rows below, this write has no catch, so an
                                // exception from setValueAt propagates out of the listener.
                                clip.setValueAt(e.getNewValue(), cmd, 1);
                                if (cmd.startsWith("Video essence")) {
                                    clip.refreshThumbnail();
                                }
                                if (e.getPropertyName().startsWith("Audio essence")) {
                                }
                            }
                        }
                    });
                    p.add(jEl);
                    elist.add(jEl);

                } else {
                    // Group headers go into elist too, so the key checks in the Play count refresh
                    // also see header rows.
                    jEditableLabel = new JEditableLabel(clip.getValueAt(child, 0), null, null);
                    jEditableLabel.setRootNode(true);
                    p.add(jEditableLabel);
                    elist.add(jEditableLabel);
                    for (int j = 0; j < clip.getChildCount(child); j++) {
                        pos = j;
                        Object c = clip.getChild(child, pos);
                        JEditableLabel jEl = new JEditableLabel(clip.getValueAt(c, 0), clip.getValueAt(c, 1), clip.getCellEditor(c, formatFilter));
                        jEl.setRootNode(false);
                        jEl.addPropertyChangeListener(new PropertyChangeListener() {
                            @Override
                            public void propertyChange(PropertyChangeEvent e) {
                                if (e.getPropertyName().equals("value")) {
                                    JEditableLabel lbl = (JEditableLabel) e.getSource();
                                    try {
                                        // setValueAt may throw InvalidParameterException; the
                                        // catch below turns that into a revert plus a message.
                                        clip.setValueAt(e.getNewValue(), lbl.getKey(), 1);
                                        if (lbl.getKey().startsWith("Video essence")) {
                                            clip.refreshThumbnail();
                                        } else if (lbl.getKey().startsWith("Audio essence")) {
                                        } else if (lbl.getKey().startsWith("Play count")) {
                                            Iterator<JEditableLabel> itr = elist.iterator();
                                            while (itr.hasNext()) {
                                                JEditableLabel l = itr.next();
                                                if (l.getKey().startsWith("Play count")) {
                                                    l.setValue(new Integer(selectedClip.getBodyLoop()));
                                                }
                                            }
                                        } else if (lbl.getKey().startsWith("Infinite Loop")) {
                                            JEditableLabel l;
                                            Iterator<JEditableLabel> itr = elist.iterator();
                                            while (itr.hasNext()) {
                                                l = null;
                                                l = itr.next();
                                                if (l.getKey().startsWith("Play count")) {
                                                    l.setValue(new Integer(selectedClip.getBodyLoop()));
                                                }
                                            }
                                        }
                                    } catch (InvalidParameterException ex) {
                                        ((JEditableLabel) e.getSource()).revertValue((Object) e.getOldValue());
                                        U.errmsg(ex.getMessage());
                                    }
                                }
                            }
                        });
                        p.add(jEl);
                        elist.add(jEl);
                    }
                }
            }
        }
        // Glue soaks up extra height so the rows stay packed at the top of the view.
        p.add(Box.createVerticalGlue());
        return p;
    }

    /**
     * Sets the clip and rebuilds its property details
     */
    public void setClip(Clip theClip) {
        selectedClip = theClip;
        // Every call rebuilds, even when the same clip is passed again, which re-reads all values
        // from the clip.
        clipChanged();
    }

    /**
     * Updates the UI for the new detail summary list
     */
    private void clipChanged() {
        jsClipDetails.setVisible(true);

        // The scroll offset is saved before the view is replaced and restored afterwards. For
        // example, an offset of 350 stays at 350, clamped by the scroll bar's range if the new
        // list is shorter.
        int v = jsClipDetails.getVerticalScrollBar().getValue();
        clipDetails = buildDetailSummary();
        jsClipDetails.setViewportView(clipDetails);
        jsClipDetails.getVerticalScrollBar().setValue(v);
    }
}
