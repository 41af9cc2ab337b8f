/*
 * Shows the clip lists from DataManager's shared tree model in a JTree with sort buttons, and
 * previews the selected clip below the tree. Selecting a node resolves it to a Clip, taking the
 * first child when a clip list is chosen, and fires "PlaylistsSelectedClip" on this panel. The
 * panel listens to its own events and uses that one to update the thumbnail and description.
 * DataManager events for an added clip list, a UID change or a changed list re-sort the top-level
 * nodes through callSortTreeFunction, which keeps the expanded nodes and the selection. Two fields
 * hold the sort key and order, and the buttons' popup menus set them.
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
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXPanel;

/**
 * The Class ClipListLibPanel
 */
public class ClipListLibPanel extends JXPanel implements PropertyChangeListener, TreeSelectionListener {

	private static final long serialVersionUID = 1L;
	public JTree tree = null;
	private JThumbPanel clistThumb;
	private JLabel clistDescription;
    private JPanel southPan = null;
    private JScrollPane treejs = null;
    
    /**
     * Set by valueChanged and read by the Find in Library button, which does nothing while it is
     * null.
     */
    public ClipList selectedClipList = null;
	private final HMPUtility hmp;
	private DataManager dataMgr;
	private JPanel sortPanel;
	/**
	 * Together with the next field, passed to a new TreeSorter on every re-sort.
	 */
	private int selectedTreeSort = HMPObjectSorter.SORT_BY_UID;
	private boolean selectedTreeSortOrderAscending = true;

	/**
	 * Instantiates a new clip list library panel.
	 */
	public ClipListLibPanel(HMPUtility hmp) {
		this.hmp = hmp;
		dataMgr = DataManager.getInstance();
		// Added to the DataManager singleton, so clip list changes made anywhere re-sort this
		// tree.
		dataMgr.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				String command = event.getPropertyName();
				if ("ClipListAdded".equals(command) || 
						"ClipListUidChanged".equals(command) ||
						"ClipListChanged".equals(command)) {
					callSortTreeFunction();
				}
			}

		});

		
	    JPanel topPanel = new JPanel(new FlowLayout());
	    
        JLabel pathLabel = new JLabel("Clip Lists");
        pathLabel.setForeground(Color.darkGray);
        pathLabel.setOpaque(false);
        pathLabel.setFont(new Font("Arial", Font.BOLD, 14));
        
        setLayout(new BorderLayout());
        this.setOpaque(true);
        topPanel.add(pathLabel);
		
		JButton nextButton = new JButton(new AbstractAction("Find in Library") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent event) {
				if (selectedClipList != null) {
					ClipListLibPanel.this.hmp.getMediaBrowserPanel().selectClipListFromLib(selectedClipList);
				}
			}
		});
		nextButton.setIcon(this.hmp.loadImageResource("images/next.png"));
		nextButton.setHorizontalTextPosition(SwingConstants.LEFT);
		nextButton.setVerticalTextPosition(SwingConstants.CENTER);
		topPanel.add(nextButton);
		
        add(topPanel, BorderLayout.NORTH);

        JPanel treePane = new JPanel(new BorderLayout());
        
        sortPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Both actions are field initializers, which Java runs before the constructor body, so
        // they are already set here.
        sortPanel.add(new JButton(sortTreeAction));
        sortPanel.add(new JButton(sortTreeOrderAction));
        treePane.add(sortPanel, BorderLayout.NORTH);
        
        // The tree shows DataManager's model directly, so sorting reorders the nodes every user of
        // that model sees.
        tree = new JTree(dataMgr.getTreeModel());
        if (tree.getRowCount() > 0)
        	tree.setSelectionRow(0);
		treejs = new JScrollPane(tree);
		treePane.add(treejs, BorderLayout.CENTER);
		
		add(treePane, BorderLayout.CENTER);

		tree.addTreeSelectionListener(this);
		
		JPanel tmpPan2 = new JPanel();
		tmpPan2.setLayout(new BoxLayout(tmpPan2, BoxLayout.LINE_AXIS));
		
		// The panel hears its own events, which links valueChanged to propertyChange.
		addPropertyChangeListener(this);
		southPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		// Thumbnail area of 87 by 65 pixels.
		southPan.add(clistThumb = new JThumbPanel(87, 65, false));
		southPan.add(clistDescription = new JLabel());
		clistDescription.setPreferredSize(new Dimension(150, 75));
		add(southPan, BorderLayout.SOUTH);
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();

		renderer.setBackgroundNonSelectionColor(Color.black);
		renderer.setTextNonSelectionColor(Color.gray);
		renderer.setOpenIcon(ImageManager.iconOpennedTreeNode);
		renderer.setClosedIcon(ImageManager.iconClosedTreeNode);
		
		tree.setCellRenderer(renderer);
		// The root is hidden, so each clip list appears as a top-level row.
		tree.setRootVisible(false);
		tree.setBackground(Color.black);
		
		treejs.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		// Single selection makes getLastSelectedPathComponent the only selected node.
		TreeSelectionModel treesm = new DefaultTreeSelectionModel();
		treesm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(treesm);

	    validate();
	}

	public void valueChanged(TreeSelectionEvent event) {
		DefaultMutableTreeNode currentNode;
		currentNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		if (currentNode == null)
			return;
		Object cmp = currentNode.getUserObject();
		
		try {
			// For a clip list node, its first clip is used. An empty list makes getFirstChild
			// throw, which the catch absorbs, leaving selectedClipList set and no event fired.
			if (cmp instanceof ClipList) {
				selectedClipList = (ClipList)(currentNode.getUserObject());
				currentNode = (DefaultMutableTreeNode)currentNode.getFirstChild();
				cmp = (currentNode.getUserObject());
			}
			if (cmp instanceof Clip) {
				// The parent of a clip node is taken to be its ClipList.
				selectedClipList = (ClipList)(((DefaultMutableTreeNode)currentNode.getParent()).getUserObject());
				// The old value is null, so the event fires for any non-null clip, even one
				// selected again.
				firePropertyChange("PlaylistsSelectedClip", null, cmp);
			} 
			
		} catch (Exception e) {
		}
	}
	
	public ClipList getSelectedClipList() {
		return selectedClipList;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
		// Shows the clip's thumbnail and the long description of the clip list that owns it.
		if (event.getPropertyName().startsWith("PlaylistsSelectedClip")) {
			Clip clip = (Clip)event.getNewValue();
			if (clip != null) {
				clistThumb.setThumb(clip.getThumbnail().getImage());
				clistDescription.setText(clip.clipListOwner.getDescriptionLong());
				southPan.validate();
			}
			validate();
		}
	}
	
	public void clean() {
		clistThumb.resetThumbnail();
	}
	
	@SuppressWarnings("unchecked")
	private void callSortTreeFunction() {
		
        // Locks on the shared model object, so only one re-sort at a time runs through it.
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		
        synchronized (model) {
        	
	        DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
	        
	        if (root != null) {
	        	// Expanded paths and the selection are saved first because removeAllChildren and
	        	// reload collapse the tree; they are restored afterwards.
	        	List<TreePath> expandedPaths = new ArrayList<TreePath>();
	    		List<DefaultMutableTreeNode> nodes = (List) Collections.list(root.children());
		        
	        	for (DefaultMutableTreeNode node : nodes) {
	        		TreePath nodePath = new TreePath(model.getPathToRoot(node));
	        		if (tree.isExpanded(nodePath))
	        			expandedPaths.add(nodePath);        			
	        	}
	        	
	        	TreePath lastPath = tree.getSelectionPath();

	        	// Only top-level nodes are reordered, and their children keep their order.
	        	// Collections.sort is stable, so nodes that compare equal keep their relative
	        	// order.
	        	Collections.sort(nodes, new ClipListLibPanel.TreeSorter(selectedTreeSort, selectedTreeSortOrderAscending)); 

	            root.removeAllChildren();
	            for (DefaultMutableTreeNode node : nodes) {
	                root.add(node);
	            }	            

	            model.reload(root);

	            for (TreePath path : expandedPaths) {
	                tree.expandPath(path);
	            }
	            
	            tree.setSelectionPath(lastPath);
	        	
	        	tree.repaint();
	        }
	    }
	}

	private Action sortTreeAction = new AbstractAction("Sort: By UID") {
		private static final long serialVersionUID = 320L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// A new menu is built on each click, and the checked item shows the current key.
			// Choosing an item sets the key, relabels the button, for example "Sort: By Name", and
			// re-sorts.
			JPopupMenu menuz = new JPopupMenu();
			JCheckBoxMenuItem jmi = null;
			
			jmi = new JCheckBoxMenuItem(new AbstractAction("By UID") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					selectedTreeSort = HMPObjectSorter.SORT_BY_UID;
					sortTreeAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
					callSortTreeFunction();
				}
			});
			if (selectedTreeSort == HMPObjectSorter.SORT_BY_UID) 
				jmi.setSelected(true);
			menuz.add(jmi);
			
			jmi = new JCheckBoxMenuItem(new AbstractAction("By Name") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					selectedTreeSort = HMPObjectSorter.SORT_BY_NAME;
					sortTreeAction.putValue(Action.NAME, "Sort: " + this.getValue(Action.NAME));
					callSortTreeFunction();
				}
			});
			if (selectedTreeSort == HMPObjectSorter.SORT_BY_NAME) 
				jmi.setSelected(true);
			menuz.add(jmi);
			
			// The source is the button this action was given, and the menu opens right below it.
			JButton btn = (JButton)e.getSource();
			menuz.show(btn, 0, btn.getHeight());
		}
	};

	private Action sortTreeOrderAction = new AbstractAction("Order: Ascending") {
		private static final long serialVersionUID = 320L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same pattern as the sort menu, but it sets the ascending flag and relabels the
			// button, for example "Order: Descending".
			JPopupMenu menuz = new JPopupMenu();
			JCheckBoxMenuItem jmi = null;
			
			jmi = new JCheckBoxMenuItem(new AbstractAction("Ascending") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					selectedTreeSortOrderAscending = true;
					sortTreeOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
					callSortTreeFunction();
				}
			});
			if (selectedTreeSortOrderAscending) 
				jmi.setSelected(true);
			menuz.add(jmi);
			
			jmi = new JCheckBoxMenuItem(new AbstractAction("Descending") {
				private static final long serialVersionUID = 1L;
				public void actionPerformed(ActionEvent e) {
					selectedTreeSortOrderAscending = false;
					sortTreeOrderAction.putValue(Action.NAME, "Order: " + this.getValue(Action.NAME));
					callSortTreeFunction();
				}
			});
			if (!selectedTreeSortOrderAscending) 
				jmi.setSelected(true);
			menuz.add(jmi);
			
			JButton btn = (JButton)e.getSource();
			menuz.show(btn, 0, btn.getHeight());
		}
	};
	
	/**
	 * Delegates to HMPObjectSorter on the nodes' user objects, and returns 0 when either is not an
	 * HMPObjectInterface.
	 */
	public class TreeSorter implements Comparator<DefaultMutableTreeNode> {
		HMPObjectSorter sorter = null;
		
	    public TreeSorter(int sortBy, boolean sortOrderAscending) {
	    	sorter = new HMPObjectSorter(sortBy, sortOrderAscending);
	    }
	    
	    public int compare(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {
	    	Object clipA = o1.getUserObject();
	    	Object clipB = o2.getUserObject();
	    	if (clipA instanceof HMPObjectInterface && clipB instanceof HMPObjectInterface)
	    		return sorter.compare((HMPObjectInterface)clipA, (HMPObjectInterface)clipB);
	    	return 0;
	    }
	};
}
