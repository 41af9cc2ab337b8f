/*
 * Shows the DataManager's tree of playlists and clips on a dark background, with a thumbnail and
 * description strip beneath it. valueChanged resolves each selection to a clip, treating a
 * playlist node as its first child. It records the owning clip list and fires
 * "PlaylistsSelectedClip" on this panel. The panel listens to itself, so its own propertyChange
 * receives that event and updates the thumbnail and description. The "Find in Library" button
 * passes the recorded clip list to the media browser panel.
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
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXPanel;

public class ClipListLibPanel extends JXPanel implements
		PropertyChangeListener, TreeSelectionListener {
	
	private static final long serialVersionUID = 1L;

	private JTree tree = null;
	private JThumbPanel clistThumb ;
	private JLabel clistDescription ;

	private JPanel southPan = null;
	private JScrollPane treejs = null;

	/**
	 * Set by each selection that resolves to a clip. It stays null until then, so the Find button
	 * has no effect before the first selection.
	 */
	public ClipList selectedClipList = null;
	private final HMPUtility hmp;

	private DataManager dataMgr;

	public ClipListLibPanel(final HMPUtility hmp) {
		this.hmp = hmp;

		dataMgr = DataManager.getInstance();
		
		JPanel labp = new JPanel(new FlowLayout());
		JLabel lab = new JLabel("Playlists");
		lab.setForeground(Color.darkGray);
		lab.setOpaque(false);
		lab.setFont(new Font("Arial", Font.BOLD, 14));
		
		// Build the Panel
		this.setLayout(new BorderLayout());
		this.setOpaque(true);
		labp.add(lab);
		
		JButton find = new JButton(new AbstractAction("Find in Library"){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent arg0) {
				// Nothing happens until a playlist or clip has been selected.
				if (selectedClipList != null) {
					hmp.getMediaBrowserPanel().selectClipListFromLib(
							selectedClipList);
				}
			}
		});

		find.setIcon(this.hmp.loadImageResource("images/next.png"));
		find.setHorizontalTextPosition(SwingConstants.LEFT);
		find.setVerticalTextPosition(SwingConstants.CENTER);
		labp.add( find);
		this.add(labp, BorderLayout.NORTH);
		tree = new JTree (dataMgr.getTreeModel());
		if (tree.getRowCount() > 0)
			tree.setSelectionRow(0);
		treejs = new JScrollPane(tree);
		add(treejs,BorderLayout.CENTER);
		tree.addTreeSelectionListener(this);

		// South Panel
		JPanel p0 = new JPanel();
		p0.setLayout(new BoxLayout(p0, BoxLayout.LINE_AXIS));
		
		// This self-registration is how the event fired in valueChanged reaches the thumbnail and
		// description.
		this.addPropertyChangeListener(this);
		
		southPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.add(southPan, BorderLayout.SOUTH);
		southPan.add(clistThumb= new JThumbPanel(87,65,false));
		southPan.add(clistDescription = new JLabel());
		clistDescription.setPreferredSize(new Dimension(150,75));

		// Tree style
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setBackgroundNonSelectionColor(Color.black);
		renderer.setTextNonSelectionColor(Color.gray);
		renderer.setOpenIcon(ImageManager.iconOpennedTreeNode);
		renderer.setClosedIcon(ImageManager.iconClosedTreeNode);
		tree.setCellRenderer(renderer);
		// With the root hidden, the visible top-level rows are the root's children.
		tree.setRootVisible(false);
		tree.setBackground(Color.black);
		treejs.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		// Tree selection model
		TreeSelectionModel tsm = new DefaultTreeSelectionModel();
		// Single selection means getLastSelectedPathComponent names the one selected node.
		tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(tsm);

		validate();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
				.getLastSelectedPathComponent();
		// The node is null when the selection is cleared; nothing is updated in that case.
		if (node == null)
			return;

		// Get the user object
		Object nodeInfo = node.getUserObject();
		try {
			if (nodeInfo instanceof ClipList) {
				// A playlist node is recorded and then replaced by its first child, so clicking a
				// playlist shows its first clip. For a playlist with no children, getFirstChild
				// throws, and the catch below ends the handling.
				selectedClipList = (ClipList) ((DefaultMutableTreeNode) node)
						.getUserObject();
				node = (DefaultMutableTreeNode) node.getFirstChild();
				nodeInfo = node.getUserObject();
			}

			if (nodeInfo instanceof Clip) {
				// A clip's parent node holds its clip list, so selectedClipList ends up set
				// whether a clip or a playlist was clicked.
				selectedClipList = (ClipList) ((DefaultMutableTreeNode) node
						.getParent()).getUserObject();
				// The old value is null, so the event fires even when the same clip is chosen
				// again.
				firePropertyChange("PlaylistsSelectedClip", null, nodeInfo);
			}
		} catch (Exception e1) {
		}
	}
	
	public ClipList getSelectedClipList() {
		return selectedClipList;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if(evt.getPropertyName().startsWith("PlaylistsSelectedClip")){
			Clip clip =  (Clip)evt.getNewValue();
			if(clip != null) {
				// The thumbnail comes from the clip, and the long description from the clip list
				// that owns it.
				clistThumb.setThumb(clip.getThumbnail().getImage());
				clistDescription.setText(clip.clipListOwner.getDescriptionLong());
				southPan.validate();
			}
			// The panel is revalidated whenever this event arrives, even when the new value is
			// null.
			this.validate();
		}
	}
}
