/*
 * Shows the playlists held in DataManager's tree model in a single-selection JTree with the root
 * hidden, plus a thumbnail and a description label underneath. Selecting a playlist node or a clip
 * node sets selectedClipList and fires "PlaylistsSelectedClip" from this panel. The panel listens
 * to its own property changes, so that event updates the thumbnail and the owning list's long
 * description. The "Find in Library" button passes the selected playlist to the media browser
 * panel of the HMPUtility given to the constructor.
 */
package com.briberia.apps.hmp.panels;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.JThumbPanel;
import com.briberia.apps.hmp.data.Clip;
import com.briberia.apps.hmp.data.ClipList;
import com.briberia.apps.hmp.data.DataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXPanel;

/**
 * Panel that depicts playlists
 */
public class ClipListLibPanel extends JXPanel implements PropertyChangeListener, TreeSelectionListener {

    private static final long serialVersionUID = 1L;
    private Map<Integer, ClipList> playlist = new HashMap<Integer, ClipList>();
    private JTree tree = null;
    private JThumbPanel clistThumb;
    private JLabel clistDescription;
    private JPanel southPan = null;
    private JScrollPane treejs = null;
    /**
     * Public and also returned by getSelectedClipList; it stays null until a playlist or clip node
     * is selected.
     */
    public ClipList selectedClipList = null;
    private final HMPUtility hmp;
    private DataManager dataMgr;

    /**
     * Creates a new instance of ClipListLibPanel
     *
     * @param hmp
     */
    public ClipListLibPanel(final HMPUtility hmp) {

        this.hmp = hmp;
        dataMgr = DataManager.getInstance();

        JPanel tpan = new JPanel(new FlowLayout());

        JLabel label = new JLabel("Playlists");
        label.setForeground(Color.darkGray);
        label.setOpaque(false);
        label.setFont(new java.awt.Font("Arial", 1, 14));

        setLayout(new BorderLayout());
        setOpaque(true);

        tpan.add(label);
        JButton gotoButton = new JButton(new AbstractAction("Find in Library") {
            private static final long serialVersionUID = 1L;
            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Nothing happens until a selection has set selectedClipList.
                if (selectedClipList != null) {
                    hmp.getMediaBrowserPanel().selectClipListFromLib(selectedClipList);
                }
            }
        });
        gotoButton.setIcon(hmp.loadImageResource("images/next.png"));
        gotoButton.setHorizontalTextPosition(JButton.LEFT);
        gotoButton.setVerticalTextPosition(JButton.CENTER);
        tpan.add(gotoButton);
        add(tpan, BorderLayout.NORTH);

        // The tree uses DataManager's shared model directly, so changes made to that model appear
        // in the tree.
        tree = new JTree(dataMgr.getTreeModel());
        if (tree.getRowCount() > 0) {
            tree.setSelectionRow(0);
        }
        treejs = new JScrollPane(tree);
        add(treejs, BorderLayout.CENTER);
        tree.addTreeSelectionListener(this);

        JPanel night = new JPanel();
        night.setLayout(new BoxLayout(night, BoxLayout.LINE_AXIS));

        // The panel listens to itself: valueChanged fires "PlaylistsSelectedClip" on this panel,
        // and propertyChange below receives it.
        addPropertyChangeListener(this);

        southPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The 87x65 thumbnail and the description label to its right are filled in only by
        // propertyChange.
        southPan.add(clistThumb = new JThumbPanel(87, 65, false));
        southPan.add(clistDescription = new JLabel());
        clistDescription.setPreferredSize(new Dimension(150, 75));
        add(southPan, BorderLayout.SOUTH);

//INTERFACE DE PLAYLIST
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setBackgroundNonSelectionColor(Color.black);
        renderer.setTextNonSelectionColor(Color.gray);
        renderer.setOpenIcon(ImageManager.iconOpennedTreeNode);
        renderer.setClosedIcon(ImageManager.iconClosedTreeNode);
        tree.setCellRenderer(renderer);
        tree.setRootVisible(false);
        tree.setBackground(Color.black);
        treejs.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        // Single selection means getLastSelectedPathComponent in valueChanged refers to the one
        // selected node.
        TreeSelectionModel selModel = new DefaultTreeSelectionModel();
        selModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(selModel);

        validate();
    }

    /**
     * Creates a new instance of ClipListLibPanel with a playlist map
     *
     * @param playlist
     * @param hmp
     */
    public ClipListLibPanel(Map<Integer, ClipList> playlist, HMPUtility hmp) {
        // Runs the full UI setup first, then replaces the empty default map with the one passed
        // in.
        this(hmp);
        this.playlist = playlist;
    }

    @Override
    public void valueChanged(TreeSelectionEvent ev) {
        // The cast requires the DataManager model to be built from DefaultMutableTreeNode nodes.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if (node != null) {
            Object nodeInfo = node.getUserObject();
            try {
                // A playlist node is recorded and then replaced by its first child, so selecting a
                // playlist acts like selecting its first clip. A playlist without children makes
                // getFirstChild throw, which the empty catch absorbs, leaving the list selected
                // and no event fired.
                if (nodeInfo instanceof ClipList) {
                    selectedClipList = (ClipList) node.getUserObject();
                    node = (DefaultMutableTreeNode) node.getFirstChild();
                    nodeInfo = node.getUserObject();
                }
                if (nodeInfo instanceof Clip) {
                    // The playlist is taken from the clip node's parent, so clicking a clip also
                    // selects its list.
                    selectedClipList = (ClipList) ((DefaultMutableTreeNode) node.getParent()).getUserObject();
                    // The old value is always null and the new value is a non-null Clip, so the
                    // event fires even when the same clip is selected again.
                    firePropertyChange("PlaylistsSelectedClip", null, nodeInfo);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Gets the currently selected playlist
     *
     * @return selectedPlayList
     */
    public ClipList getSelectedClipList() {
        return selectedClipList;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Matched by prefix, so any property name starting with "PlaylistsSelectedClip" triggers
        // this update.
        if (evt.getPropertyName().startsWith("PlaylistsSelectedClip")) {
            Clip clp = (Clip) evt.getNewValue();
            if (clp != null) {

                clistThumb.setThumb(clp.getThumbnail().getImage());
                // The text shown is the long description of the clip's owning list, not of the
                // clip itself.
                clistDescription.setText(clp.clipListOwner.getDescriptionLong());
                southPan.validate();
            }
            // Revalidated even when the new value is null, in which case the thumbnail and text
            // keep their previous contents.
            validate();
        }
    }
}
