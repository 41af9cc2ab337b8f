/*
 * Shows the clip-list tree held by DataManager in a black, single-selection JTree. Two buttons
 * above the tree sort and order it, and a strip below shows a thumbnail and a description.
 * Selecting a node records its ClipList and fires a "PlaylistsSelectedClip" change on this panel;
 * the panel also listens to itself and fills the strip from that event. callSortTreeFunction
 * reorders the root's children in place and restores expanded top-level nodes and the selection.
 * It runs after a sort choice and after DataManager's clip-list added, UID-changed and changed
 * events. "Find in Library" passes the selected list to the media browser panel.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;
import com.briberia.apps.hmp.data.HMPObjectInterface;
import com.briberia.apps.hmp.tools.HMPObjectSorter;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXPanel;

public class ClipListLibPanel extends JXPanel implements PropertyChangeListener, TreeSelectionListener {

    private static final long serialVersionUID = 1L;
    public JTree tree = null;
    private JThumbPanel clistThumb;
    private JLabel clistDescription;
    private JPanel southPan = null;
    private JScrollPane treejs = null;

    public ClipList selectedClipList = null;

    final HMPUtility hmp;
    private DataManager dataMgr;
    private JPanel sortPanel;

    // 0 = by UID, 1 = by name
    private int selectedTreeSort = 0;
    /**
     * Direction flag read by both popup menus and passed to TreeSorter together with
     * selectedTreeSort.
     */
    private boolean selectedTreeSortOrderAscending = true;

    /**
     * Each press builds a new popup under the pressed button, so its tick follows the current
     * selectedTreeSort. Choosing an item stores its key, relabels this button (for example "Sort:
     * By Name") and sorts again.
     */
    private Action sortTreeAction = new AbstractAction("Sort: By UID") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(final ActionEvent ae) {

            JCheckBoxMenuItem jcbItem;
            Action action;

            JPopupMenu pMenu = new JPopupMenu();
            action = new AbstractAction("By UID") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent event) {
                    selectedTreeSort = 0;
                    // getValue here belongs to the inner item's action, so it returns "By UID".
                    // Writing the "Name" key, which is Action.NAME, changes the text of the button
                    // bound to sortTreeAction.
                    sortTreeAction.putValue("Name", "Sort: " + getValue("Name"));
                    callSortTreeFunction();
                }
            };
            jcbItem = new JCheckBoxMenuItem(action);
            if (selectedTreeSort == 0) {
                jcbItem.setSelected(true);
            }
            pMenu.add(jcbItem);

            action = new AbstractAction("By Name") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent event) {
                    selectedTreeSort = 1;
                    sortTreeAction.putValue("Name", "Sort: " + getValue("Name"));
                    callSortTreeFunction();
                }
            };
            jcbItem = new JCheckBoxMenuItem(action);
            if (selectedTreeSort == 1) {
                jcbItem.setSelected(true);
            }
            pMenu.add(jcbItem);

            // The event source is cast to JButton, so this action works only when a JButton fires
            // it, as it does from sortPanel.
            JButton b = (JButton) ae.getSource();
            pMenu.show(b, 0, b.getHeight());

        }
    };

    /**
     * Same pattern as sortTreeAction, but for direction: the popup ticks the current direction,
     * and a choice stores it, relabels the button (for example "Order: Descending") and sorts
     * again.
     */
    private Action sortTreeOrderAction = new AbstractAction("Order: Ascending") {
        private static final long serialVersionUID = 320L;

        public void actionPerformed(final ActionEvent ae) {

            JCheckBoxMenuItem jcbItem;
            Action action;

            JPopupMenu pMenu = new JPopupMenu();

            action = new AbstractAction("Ascending") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent event) {
                    selectedTreeSortOrderAscending = true;
                    sortTreeOrderAction.putValue("Name", "Order: " + getValue("Name"));
                    callSortTreeFunction();
                }
            };
            jcbItem = new JCheckBoxMenuItem(action);
            if (selectedTreeSortOrderAscending) {
                jcbItem.setSelected(true);
            }
            pMenu.add(jcbItem);

            action = new AbstractAction("Descending") {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(final ActionEvent event) {
                    selectedTreeSortOrderAscending = false;
                    sortTreeOrderAction.putValue("Name", "Order: " + getValue("Name"));
                    callSortTreeFunction();
                }
            };
            jcbItem = new JCheckBoxMenuItem(action);
            if (!selectedTreeSortOrderAscending) {
                jcbItem.setSelected(true);
            }
            pMenu.add(jcbItem);

            JButton b = (JButton) ae.getSource();
            pMenu.show(b, 0, b.getHeight());
        }
    };

    public ClipListLibPanel(HMPUtility hmp) {
        super();
        this.hmp = hmp;

        dataMgr = DataManager.getInstance();

        // Sorts again after these three DataManager events, so added or changed lists take their
        // sorted place; other property names are ignored.
        dataMgr.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent pce) {
                String propertyName = pce.getPropertyName();
                if ("ClipListAdded".equals(propertyName) || "ClipListUidChanged".equals(propertyName) || "ClipListChanged".equals(propertyName)) {
                    callSortTreeFunction();
                }
            }
        });

        JPanel headerPanel = new JPanel(new FlowLayout());
        JLabel headerLabel = new JLabel("Clip Lists");
        headerLabel.setForeground(Color.darkGray);
        headerLabel.setOpaque(false);
        headerLabel.setFont(new Font("Arial", Font.BOLD, 14));

        setLayout(new BorderLayout());
        setOpaque(true);

        headerPanel.add(headerLabel);

        JButton findInLibButton = new JButton(new AbstractAction("Find in Library") {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(final ActionEvent ae) {
                if (selectedClipList != null) {
                    hmp.getMediaBrowserPanel().selectClipListFromLib(selectedClipList);
                }
            }
        });
        findInLibButton.setIcon(hmp.loadImageResource("images/next.png"));
        findInLibButton.setHorizontalTextPosition(SwingConstants.LEFT);
        findInLibButton.setVerticalTextPosition(SwingConstants.CENTER);
        headerPanel.add(findInLibButton);

        add(headerPanel, BorderLayout.NORTH);

        JPanel corePanel = new JPanel(new BorderLayout());

        sortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sortPanel.add(new JButton(sortTreeAction));
        sortPanel.add(new JButton(sortTreeOrderAction));
        corePanel.add(sortPanel, BorderLayout.NORTH);

        // The tree uses the model from DataManager directly, so callSortTreeFunction reorders that
        // model's root children and not a copy.
        tree = new JTree(dataMgr.getTreeModel());
        if (tree.getRowCount() > 0) {
            tree.setSelectionRow(0);
        }
        treejs = new JScrollPane(tree);
        corePanel.add(treejs, BorderLayout.CENTER);

        add(corePanel, BorderLayout.CENTER);

        // The listener is added only after the first row is selected, so that selection fires no
        // valueChanged.
        tree.addTreeSelectionListener(this);

        JPanel listboxPanel = new JPanel();
        listboxPanel.setLayout(new BoxLayout(listboxPanel, BoxLayout.LINE_AXIS));

        // The panel listens to its own property changes. The event fired in valueChanged reaches
        // propertyChange this way and updates the bottom strip.
        addPropertyChangeListener(this);

        southPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
        southPan.add(clistThumb = new JThumbPanel(87, 65, false));
        southPan.add(clistDescription = new JLabel());
        clistDescription.setPreferredSize(new Dimension(150, 75));
        add(southPan, BorderLayout.SOUTH);

        // set tree colors and icons
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setBackgroundNonSelectionColor(Color.black);
        renderer.setTextNonSelectionColor(Color.gray);
        renderer.setOpenIcon(ImageManager.iconOpennedTreeNode);
        renderer.setClosedIcon(ImageManager.iconClosedTreeNode);
        tree.setCellRenderer(renderer);

        // With the root hidden, each clip list shows as a top-level row; these rows are the nodes
        // callSortTreeFunction sorts.
        tree.setRootVisible(false);
        tree.setBackground(Color.black);
        treejs.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

        // Single selection makes getLastSelectedPathComponent in valueChanged the one selected
        // node.
        TreeSelectionModel tsm = new DefaultTreeSelectionModel();
        tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(tsm);

        validate();

    }

    /**
     * Turns the selection into a clip. A selected ClipList node becomes selectedClipList, and its
     * first child is used. For a Clip, the parent's list is recorded and the clip is fired as the
     * new value. Example: selecting list L with first child C sets L and fires C.
     */
    public void valueChanged(final TreeSelectionEvent e) {
        DefaultMutableTreeNode node = null;
        Object o;

        node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node != null) {
            o = node.getUserObject();
        } else {
            // An empty selection, such as when the tree is cleared, leaves selectedClipList
            // unchanged.
            return;
        }

        // On a ClipList with no children, getFirstChild throws and the catch returns.
        // selectedClipList is then already that list, but no event fires.
        try {
            if (o instanceof ClipList) {
                selectedClipList = (ClipList) node.getUserObject();
                node = (DefaultMutableTreeNode) node.getFirstChild();
                o = node.getUserObject();
            }

            if (o instanceof Clip) {
                selectedClipList = (ClipList) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                firePropertyChange("PlaylistsSelectedClip", null, o);
            }
        } catch (Exception e1) {
            return;
        }
    }

    public ClipList getSelectedClipList() {
        return selectedClipList;
    }

    /**
     * Receives every bound property of this panel, including Swing's own, hence the prefix filter.
     * The new value is the clip from valueChanged.
     */
    public void propertyChange(final PropertyChangeEvent pce) {
        String propertyName = pce.getPropertyName();

        if (propertyName.startsWith("PlaylistsSelectedClip")) {
            Clip _clip = ((Clip) pce.getNewValue());

            if (_clip != null) {
                clistThumb.setThumb(_clip.getThumbnail().getImage());
                // The description comes from the clip's owning list (clipListOwner), not from the
                // clip itself.
                clistDescription.setText(_clip.clipListOwner.getDescriptionLong());
                southPan.validate();
            }
            // A null clip leaves the thumbnail and text as they were; only the layout is
            // validated.
            validate();
        }
    }

    @SuppressWarnings("unchecked")
    final void callSortTreeFunction() {
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        synchronized (model) {
            List expandedNodesList = null;
            TreePath selectedNode;

            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            // With a null root nothing is sorted, expanded or reselected.
            if (root != null) {
                // Expanded paths are taken before the rebuild because reload reports a structure
                // change, after which JTree shows the children collapsed.
                expandedNodesList = new ArrayList();
                // Collections.list copies the children into a new list, so sorting it and then
                // clearing the root does not affect the loop below.
                List nodes = Collections.list(root.children());
                for (Iterator iter = nodes.iterator(); iter.hasNext();) {
                    DefaultMutableTreeNode item = (DefaultMutableTreeNode) iter.next();
                    TreeNode[] path = model.getPathToRoot(item);

                    TreePath treePath = new TreePath(path);
                    if (tree.isExpanded(treePath)) {
                        expandedNodesList.add(treePath);
                    }
                }

                // The selection path is read before the children are removed. A null path clears
                // the selection when it is set again below.
                selectedNode = tree.getSelectionPath();

                Collections.sort(nodes, new TreeSorter(selectedTreeSort, selectedTreeSortOrderAscending));

                // The same node objects are added back in sorted order, so the saved TreePaths
                // still match them when they are expanded and selected again.
                root.removeAllChildren();
                for (Iterator iter = nodes.iterator(); iter.hasNext();) {
                    DefaultMutableTreeNode item = (DefaultMutableTreeNode) iter.next();
                    root.add(item);
                }

                model.reload(root);

                if (expandedNodesList != null) { // restoring expanded folders
                    for (Iterator iter = expandedNodesList.iterator(); iter.hasNext();) {
                        TreePath expandedNode = (TreePath) iter.next();
                        tree.expandPath(expandedNode);
                    }
                }

                tree.setSelectionPath(selectedNode);
                tree.repaint();
            }
        }
    }

    /**
     * Compares tree nodes by their user objects through HMPObjectSorter. Pairs where either object
     * is not an HMPObjectInterface compare as 0, which counts them as equal.
     */
    public class TreeSorter implements Comparator<DefaultMutableTreeNode> {

        HMPObjectSorter sorter = null;

        /**
         * sortType takes the values of selectedTreeSort (0 or 1) and is passed through to
         * HMPObjectSorter unchanged with the direction.
         */
        public TreeSorter(int sortType, boolean ascending) {
            sorter = new HMPObjectSorter(sortType, ascending);
        }

        public int compare(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {
            Object obj1 = o1.getUserObject();
            Object obj2 = o2.getUserObject();

            if (obj1 instanceof HMPObjectInterface && obj2 instanceof HMPObjectInterface) {
                return sorter.compare((HMPObjectInterface) obj1, (HMPObjectInterface) obj2);
            } else {
                return 0;
            }

        }

    }

}
