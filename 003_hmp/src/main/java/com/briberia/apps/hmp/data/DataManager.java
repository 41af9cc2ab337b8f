/*
 * Keeps an in-memory copy of the clip lists, clips, video essences and audio essences stored on a
 * card, each keyed by UID, and mirrors them into Swing table models and a tree model. A single
 * shared instance comes from getInstance, and setCard must be given a Card before any loading,
 * committing, reloading or deleting, because all file access goes through it. loadAll, reached
 * through doFullRefresh, fills the four maps from the card on parallel threads, then checks clips
 * against the essences and clip lists against the clips, recording rejected file names in the
 * corrupted lists. The add and delete methods keep the maps, tables and tree in step with the card
 * files, cascading between paired essences, clips and clip lists, and announce changes through
 * PropertyChangeSupport events named by the PROP_ constants. The table and tree getters must have
 * been called before doFullRefresh or add, since those methods use the model fields directly.
 */
package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.model.AudioEssenceTableModel;
import com.briberia.apps.hmp.model.ClipListTableModel;
import com.briberia.apps.hmp.model.VideoEssenceTableModel;
import com.briberia.apps.hmp.tools.HMPObjectSorter;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DataManager 
{
	private final static Logger log = Logger.getLogger(DataManager.class);
	
	/**
	 * Shared generator for the random first attempts in getAvailableUID.
	 */
	private final static Random RANDOM = new Random();
	
	/** The last UID available to create temporary clip and temp clip list. This UID is reserved for those purpose. */
	public final static int TEMP_CLIP_ID = 10000;
	
	/** Maximum supported UID by the engine */
	private final static int MAX_UID = 9999;
	
	/**
	 * Progress events fired false to true by each loader thread of loadAll, before and after its
	 * category is fetched.
	 */
	public final static String PROP_AUDIO_ESSENCES_LOADING  = "AudioEssencesLoading";
	public final static String PROP_AUDIO_ESSENCES_LOADED   = "AudioEssencesLoaded";
	public final static String PROP_VIDEO_ESSENCES_LOADING  = "VideoEssencesLoading";
	public final static String PROP_VIDEO_ESSENCES_LOADED   = "VideoEssencesLoaded";
	public final static String PROP_CLIPS_LOADING           = "ClipsLoading";
	public final static String PROP_CLIPS_LOADED            = "ClipsLoaded";
	public final static String PROP_CLIPLISTS_LOADING       = "CliplistsLoading";
	public final static String PROP_CLIPLISTS_LOADED        = "CliplistsLoaded";
	public final static String PROP_THUMBNAIL_LOADING       = "ThumbnailsLoading";
	public final static String PROP_THUMBNAIL_LOADED        = "ThumbnailsLoaded";
	/**
	 * Fired true to false when loadAll starts and false to true when it ends.
	 */
	public final static String PROP_ALL_DATA_LOADED         = "AllDataLoaded";
	/**
	 * Fired around the clip list creation in handleVersionUpgrade, only when lonely clips exist.
	 */
	public final static String PROP_CONVERT_CLIPS_STARTED   = "ConvertClipsStarted";
	public final static String PROP_CONVERT_CLIPS_COMPLETED = "ConvertClipsCompleted";
	
	/**
	 * Count events carry old and new map sizes; PropertyChangeSupport drops an event whose old and
	 * new values are equal, so a replacement that keeps the size sends nothing.
	 */
	public final static String PROP_CLIP_LIST_COUNT         = "ClipListCount";
	public final static String PROP_AUDIO_ESSENCE_COUNT     = "AudioEssenceCount";
	public final static String PROP_VIDEO_ESSENCE_COUNT     = "VideoEssenceCount";
	/**
	 * REMOVED names act as prefixes: the delete methods append the UID, so a listener registers
	 * for the name plus UID, such as "AudioEssenceRemoved42", to hear about one essence.
	 */
	public final static String PROP_AUDIO_ESSENCE_REMOVED   = "AudioEssenceRemoved";
	public final static String PROP_VIDEO_ESSENCE_REMOVED   = "VideoEssenceRemoved";
	
	/**
	 * Clip and clip list REMOVED names take the UID suffix the same way; the ADDED events carry
	 * the added object as new value with null as old value, so they are always delivered.
	 */
	public final static String PROP_CLIP_REMOVED            = "ClipRemoved";            
	public final static String PROP_CLIP_ADDED              = "ClipAdded";           
	public final static String PROP_CLIPLIST_REMOVED        = "ClipListRemoved";            
	public final static String PROP_CLIPLIST_ADDED          = "ClipListAdded";        
	
	public final static String PROP_FIRST_INITIALIZATION    = "FirstInitialization";
	
	/**
	 * Main store, keyed by UID; loaders, validators and scans lock on the map object itself while
	 * clearing, filling or iterating it.
	 */
	private final HashMap<Integer, ClipList> cliplists = new HashMap<Integer, ClipList>();
	private final HashMap<Integer, Clip> 	 clips = new HashMap<Integer, Clip>();
	private final HashMap<Integer, VideoEssence> videos  = new HashMap<Integer, VideoEssence>();
	private final HashMap<Integer, AudioEssence> audios  = new HashMap<Integer, AudioEssence>();
	
	/**
	 * Created lazily by their getters; add and the delete methods add or remove rows in them.
	 */
	private ClipListTableModel cliplistTable;
	private VideoEssenceTableModel videoTable;
	private AudioEssenceTableModel audioTable;
	
	/**
	 * Root children are clip list nodes and their children are clip nodes; updateFullTree swaps in
	 * a whole new root.
	 */
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode treeRoot;
	
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	
	/**
	 * Hold file names such as "42.clip" or "42.clist" for objects rejected while loading; read by
	 * the UI through the getters and emptied by cleanCorruptedLists or in record mode.
	 */
	private final List<String> corruptedClips = new ArrayList<String>();
	private final List<String> corruptedClipLists  = new ArrayList<String>();
	private final List<String> corruptedVideoEssences = new ArrayList<String>();
	private final List<String> corruptedAudioEssences = new ArrayList<String>();

	private static DataManager instance;
	
	/**
	 * Indexed by a video format's card output format value; refreshAvailableFormat sets an entry
	 * when at least one stored video essence uses that value.
	 */
	public boolean[] formats_available = new boolean[6];
	
	/**
	 * Every card read, write, rename and delete goes through this object, so it must be set before
	 * anything but the getters is used.
	 */
	private Card card;
	
	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private DataManager()
	{
	}
	
	/**
	 * Synchronized so two threads calling first at the same moment cannot each create an instance.
	 */
	public static synchronized DataManager getInstance()
	{
		if (instance == null)
			instance = new  DataManager();
		return instance;
	}

	public void setCard(Card card)
	{
		this.card = card;
	}
	
	public Card getCard()
	{
		return this.card;
	}
	
	
	/**
	 * Returns null when no clip has this UID.
	 */
	public Clip getClip(int uid)
	{
		return clips.get(uid);
	}
	
	/**
	 * HashMap.clone makes a shallow copy: callers can change the returned map freely, but the Clip
	 * objects inside are the stored ones.
	 */
	public Map<Integer, Clip> getClips()
	{
		return (Map<Integer, Clip>) clips.clone();
	}
	
	public AudioEssence getAudioEssence(int uid)
	{
		return audios.get(uid);
	}
	
	public VideoEssence getVideoEssence(int uid)
	{
		return videos.get(uid);
	}
	
	public Map<Integer, ClipList> getClipLists()
	{
		return (Map<Integer, ClipList>) cliplists.clone();
	}
	
	public Map<Integer, AudioEssence> getAudioEssences()
	{
		return (Map<Integer, AudioEssence>) audios.clone();
	}
	
	public Map<Integer, VideoEssence> getVideoEssences()
	{
		return (Map<Integer, VideoEssence>)videos.clone();
	}
	
	public ClipList getClipList(int uid)
	{
		return cliplists.get(uid);
	}
	
	/**
	 * True when any of the four corrupted lists holds a name; the non-short-circuit & chain
	 * evaluates every isEmpty call.
	 */
	public boolean hasCorruptedFile()
	{
		return !(true 
		 			& corruptedAudioEssences.isEmpty()
		 			&  corruptedVideoEssences.isEmpty()
		 			&  corruptedClips.isEmpty()
		 			&  corruptedClipLists.isEmpty());
	}
	
	/**
	 * Returns the live list rather than a copy, so callers see later additions and clears.
	 */
	public List<String> getCorruptedClips()
	{
		return corruptedClips;
	}
	
	public List<String> getCorruptedClipLists()
	{
		return corruptedClipLists;
	}
	
	public List<String> getCorruptedVideoEssences()
	{
		return corruptedVideoEssences;
	}
	
	public List<String> getCorruptedAudioEssences()
	{
		return corruptedAudioEssences;
	}
	
	/**
	 * Empties all four corrupted lists, so hasCorruptedFile becomes false until the next load
	 * records new failures.
	 */
	public void cleanCorruptedLists()
	{
		corruptedClips.clear();
		corruptedClipLists.clear();
		corruptedVideoEssences.clear();
		corruptedAudioEssences.clear();
	}
	
	/** 
	 * Do a full refresh of the complete data including drives info.
	 * The data is order and structured according the user interface required.
	 */
	public void doFullRefresh()
	{
		// Reloads every map from the card first; the three tables and the tree are then rebuilt
		// from the fresh maps, which needs all four model getters to have been called before.
		loadAll();
		
		audioTable.updateDataVector(new Vector<AudioEssence>(audios.values()));
		videoTable.updateDataVector(new Vector<VideoEssence>(videos.values()));
		cliplistTable.updateDataVector(new Vector<ClipList>(cliplists.values()));
		updateFullTree();
	}

	public VideoEssenceTableModel getVideoEssencesTableModel()
	{
		if (videoTable == null)
			videoTable = new VideoEssenceTableModel();
		
		return videoTable;
	}
	
	public AudioEssenceTableModel getAudioEssencesTableModel()
	{
		if (audioTable == null)
			audioTable = new AudioEssenceTableModel();
		
		return audioTable;
	}
	
	public ClipListTableModel getClipListTableModel()
	{
		if (cliplistTable == null)
			cliplistTable = new ClipListTableModel();
		
		return cliplistTable;
	}
	
	/**
	 * Creates the model with an empty root on first call; updateFullTree later replaces the root
	 * through setRoot, so the treeRoot field only ever holds this first node.
	 */
	public DefaultTreeModel getTreeModel()
	{
		if (treeModel == null)
		{
			treeRoot = new DefaultMutableTreeNode();
			treeModel = new DefaultTreeModel(treeRoot);
		}
		
		return treeModel;
	}

	/**
	 * Rebuilds the whole tree: clip lists are copied out of the map, sorted with HMPObjectSorter
	 * and given one child node per clip in getClipsVector order; setRoot then notifies the tree
	 * listeners of the new structure.
	 */
	private void updateFullTree()
	{
		Collection<ClipList> clistsCollection = cliplists.values();
		List<ClipList> clistsList = new ArrayList<ClipList>();
		
		for (ClipList clst : clistsCollection)
			clistsList.add(clst);
			
		Collections.sort(clistsList, new HMPObjectSorter(0, true));
		
		DefaultMutableTreeNode newRoot = new DefaultMutableTreeNode("HMP1801");
		
		for (ClipList clst : clistsList)
		{
			DefaultMutableTreeNode clistNode = new DefaultMutableTreeNode(clst);
			
			for (Clip cl : clst.getClipsVector())
			clistNode.add(new DefaultMutableTreeNode(cl));
			
			clistNode.setUserObject(clst);
			newRoot.add(clistNode);
		}
			
		treeModel.setRoot(newRoot);
	}
	
	/**
	 * Replaces the children of one clip list node with nodes in the list's current getClipsVector
	 * order; a list with no node in the tree is left alone.
	 */
	public void updateTreeClipOrder(ClipList cl)
	{
		DefaultMutableTreeNode clistNode = findClipListNode(cl);
		if (clistNode != null)
		{
			// Remove exiting children
			Enumeration<DefaultMutableTreeNode> children = clistNode.children();
			// Children are copied into a list first because removing nodes while walking the live
			// enumeration would disturb it.
			List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
			
			while (children.hasMoreElements())
				nodes.add(children.nextElement());
			
			for (DefaultMutableTreeNode defaultMutableTreeNode : nodes)
				treeModel.removeNodeFromParent(defaultMutableTreeNode);
			
			// Add them in the new order
			int counter = 0;
			for (Clip cli : cl.getClipsVector())
			{
				DefaultMutableTreeNode clipNode = new DefaultMutableTreeNode(cli);
				treeModel.insertNodeInto(clipNode, clistNode, counter++);
			}
		}

	}
	
	/**
	 * Scans only the root's direct children and matches by object identity, so a different
	 * ClipList object with the same UID is not found and null is returned.
	 */
	private DefaultMutableTreeNode findClipListNode(ClipList cl)
	{
		// Reads the root from the model rather than the treeRoot field, since updateFullTree
		// replaces the root.
		DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) treeModel.getRoot();
		Enumeration<DefaultMutableTreeNode> children = treeRoot.children();
		
		DefaultMutableTreeNode node = null;
		
		boolean foundCL = false;
		
		while (children.hasMoreElements())
		{
			node = children.nextElement();
			// Compare by identity, not with equals()
			if ((ClipList)node.getUserObject() == cl)
			{
				foundCL = true;
				break;
			}
		}
		
		// node still holds the last child visited when nothing matched, so the flag decides the
		// result.
		if (foundCL)
			return node;
		else 
			return null;
	}
	
	/**
	 * Identity search among the clip nodes of one clip list node; returns null when the clip is
	 * not a child.
	 */
	private DefaultMutableTreeNode findClipNode(DefaultMutableTreeNode clipListNode, Clip cl)
	{
		Enumeration<DefaultMutableTreeNode> children = clipListNode.children();
		
		DefaultMutableTreeNode node = null;
		
		boolean foundCL = false;
		
		while (children.hasMoreElements())
		{
			node = children.nextElement();
			// Compare by identity, not with equals()
			if ((Clip)node.getUserObject() == cl)
			{
				foundCL = true;
				break;
			}
		}
		
		if (foundCL)
			return node;
		else 
			return null;
	}
	
	/**
	 * Reaches a clip's node through its owning clip list; a clip with no clipListOwner, or whose
	 * owner has no node, gives null.
	 */
	private DefaultMutableTreeNode findClipNode(Clip cl)
	{
		if (cl.clipListOwner != null)
		{
			DefaultMutableTreeNode clistNode = findClipListNode(cl.clipListOwner);
			
			if (clistNode != null)
				return findClipNode(clistNode, cl);
		}
			
		return null;
	}
	
	/**
	 * nodeChanged makes the tree repaint the node's label after a rename; nothing happens if the
	 * list is not in the tree.
	 */
	public void updateNodeName(ClipList cl)
	{
		DefaultMutableTreeNode node = findClipListNode(cl);
		
		if (node != null)
		{
			treeModel.nodeChanged(node);
		}
	}
	
	public void updateNodeName(Clip clip)
	{
		DefaultMutableTreeNode node = findClipNode(clip);
		
		if (node != null)
		{
			treeModel.nodeChanged(node);
		}
	}
	
	/**
	 * Returns an essence with a free UID but does not store it; add must be called to register it,
	 * and until then another call can return the same UID.
	 */
	public VideoEssence createVideoEssence()
	{
		return new VideoEssence(getAvailableUID("video"));
	}
	
	public AudioEssence createAudioEssence()
	{
		return new AudioEssence(getAvailableUID("audio"));
	}
	
	public Clip createClip()
	{
		return new Clip(getAvailableUID("clip"));
	}
	
	/**
	 * Renames the file on the card first and updates the map only when that succeeds; an exception
	 * is logged and rethrown with the map unchanged, and equal UIDs do nothing.
	 */
	public void changeClipListUid(int from, int to) throws Exception
	{
		if (from != to)
		{
			try
			{
				card.renameClipList(from, to);
				// The entry is removed and put back so the key matches the new UID; a clip list
				// already stored at the target UID would be replaced.
				ClipList cl = cliplists.get(from);
				cliplists.remove(from);
				cl.setUID(to);
				cliplists.put(to, cl);
			}
			catch (Exception e) 
			{
				log.error("changeClipListUid - Exception renaming file from "+from+".clist to "+ to + ".clist", e);
				throw e;
			}
		}
	}
	
	/**
	 * Serializes the object's new properties into memory and uploads them to the object's folder
	 * under the UID followed by its attribute extension, so UID 42 with extension ".x" gives
	 * "42.x"; the card is then asked for fresh disk usage.
	 */
	public void commit(HMPObjectInterface hmpity) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Properties props = hmpity.getNewProperties();
		
		try { props.store(out, " Last updated " + new Date()); } 
		catch (IOException ioe) { /* Writing to a byte array */ }
		
		card.putFile(hmpity.getFolder(), hmpity.getUID() + hmpity.getAttributeFileExtension(), 
				new ByteArrayInputStream(out.toByteArray()), null);
		
		card.commandGetDiskUsage();
	}
	
	/**
	 * Collects clips whose fill essence has this UID or, when the fill does not match, whose key
	 * essence does; matching by UID means a reloaded essence object still finds its clips.
	 */
	public Set<Clip> getReferencedClips(VideoEssence ve)
	{
		Set<Clip> referenced = new HashSet<Clip>();
		int uid = ve.getUID();
		
		synchronized (clips) 
		{
			for (Clip cl : clips.values())
			{
				VideoEssence tempVideo = cl.getVideoBody().getFillEssence();
				
				if (tempVideo != null && tempVideo.getUID() == uid)
				{
					referenced.add(cl);
				}
				else 
				{
					tempVideo = cl.getVideoBody().getKeyEssence();
					
					if (tempVideo != null && tempVideo.getUID() == uid)
						referenced.add(cl);
				}
			}
		}
		
		return referenced;
	}
	
	/**
	 * Collects clips whose audio body essence has the same UID, scanning under the clips lock.
	 */
	public Set<Clip> getReferencedClips(AudioEssence ae)
	{
		Set<Clip> referenced = new HashSet<Clip>();
		int uid = ae.getUID();
		
		synchronized (clips) 
		{
			for (Clip cl : clips.values())
			{
				AudioEssence tempAudio = cl.getAudioBodyEssence();
				
				if (tempAudio != null && tempAudio.getUID() == uid)
					referenced.add(cl);
			}
		}
		
		return referenced;
	}
	
	/**
	 * Stores or replaces the essence by UID; only a new UID gets a table row, format flags are
	 * recomputed, and the count event is delivered only when the size changed.
	 */
	public void add(VideoEssence ve)
	{
		if (ve == null)
			return;
		
		boolean newInstance = false;
		
		int oldSize = videos.size();
		
		synchronized (videos)
		{
			newInstance = videos.put(ve.getUID(), ve) == null;
		}
			
		if (newInstance)
			videoTable.addRow(ve);

		refreshAvailableFormat();
		
		pcs.firePropertyChange(PROP_VIDEO_ESSENCE_COUNT, oldSize, videos.size());
	}
	
	/**
	 * Same as the video variant without a format refresh: a new UID adds a row, a replacement
	 * keeps the existing row.
	 */
	public void add(AudioEssence ae)
	{
		if (ae == null)
			return;
		
		boolean newInstance = false;
		int oldSize = audios.size();
		
		synchronized (audios)
		{
			newInstance = audios.put(ae.getUID(), ae) == null;
		}
			
		if (newInstance)
			audioTable.addRow(ae);
		
		pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT, oldSize, audios.size());
	}
	
	/**
	 * The clip is stored and addToTree runs on every call; it appears in the tree only when its
	 * clipListOwner already has a node.
	 */
	public void add(Clip cl)
	{
		if (cl == null)
			return;
		
		synchronized (clips)
		{
			clips.put(cl.getUID(), cl);
			addToTree(cl);
		}
		
		pcs.firePropertyChange(PROP_CLIP_ADDED, null, cl);
	}
	
	/**
	 * Only a new UID gets a table row and a tree node placed by UID; PROP_CLIPLIST_ADDED fires
	 * every time, the count event only when the size grew.
	 */
	public void add(ClipList cl)
	{
		if (cl == null)
			return;
		
		int oldListSize; 
		boolean addedNewOne = false;
		
		oldListSize = cliplists.size();
		
		synchronized (cliplists)
		{
			addedNewOne = cliplists.put(cl.getUID(), cl) == null;
		}
		
		if (addedNewOne)
		{
			cliplistTable.addRow(cl);
			addToTree(cl);
		}
		
		pcs.firePropertyChange(PROP_CLIPLIST_ADDED, null, cl);
		pcs.firePropertyChange(PROP_CLIP_LIST_COUNT, oldListSize, cliplists.size());
	}

	/**
	 * Removing the clip list node also takes its clip child nodes out of the tree.
	 */
	private void removeFromTree(ClipList cl)
	{
		DefaultMutableTreeNode clistNode = findClipListNode(cl);
		
		if (clistNode != null)
			treeModel.removeNodeFromParent(clistNode);
	}
	
	private void removeFromTree(Clip cl)
	{
		DefaultMutableTreeNode clipNode = findClipNode(cl);
		
		if (clipNode != null)
			treeModel.removeNodeFromParent(clipNode);
	}
	
	/**
	 * Counts root children whose UID is less than or equal to the new one, stopping at the first
	 * larger UID, and inserts there: with children 3, 7, 12 and new UID 8, i ends at 2, between 7
	 * and 12. The position only holds if existing children are in ascending UID order.
	 */
	private void addToTree(ClipList cl)
	{
		DefaultMutableTreeNode treeRoot = (DefaultMutableTreeNode) treeModel.getRoot();
		Enumeration<DefaultMutableTreeNode> children = treeRoot.children();
		int i = 0;
		int uid = cl.getUID();
		
		while (children.hasMoreElements())
		{
			DefaultMutableTreeNode node = children.nextElement();
			ClipList temp = (ClipList)node.getUserObject();
			
			if (temp.getUID() <= uid)
				i++;
			else
				break;
		}
		
		DefaultMutableTreeNode newClistNode = new DefaultMutableTreeNode(cl);
		treeModel.insertNodeInto(newClistNode, treeRoot, i);
	}
	
	
	/**
	 * Appends the clip after its owner's existing children; the loop only counts them, so i equals
	 * the child count.
	 */
	private void addToTree(Clip cl)
	{
		if (cl.clipListOwner == null)
			return;
		
		DefaultMutableTreeNode clistNode = findClipListNode(cl.clipListOwner);
		
		if (clistNode != null)
		{
			// Tree show only clips attached to a list
			DefaultMutableTreeNode clipNode = new DefaultMutableTreeNode(cl);
			Enumeration<DefaultMutableTreeNode> children = clistNode.children();
			int i = 0;
			
			while (children.hasMoreElements())
			{
				i++;
				children.nextElement();
			}
			
			treeModel.insertNodeInto(clipNode, clistNode, i);
		}
	}
	
	
	/**
	 * Reloads a clip and its essences from the card, replaces their map entries directly without
	 * table rows or events, and sets as owner the first clip list whose UID list contains the
	 * clip. The clip must already be stored, since its old entry supplies the essence UIDs.
	 */
	public Clip reloadClip(int clipUID) throws Exception
	{
		Clip oldClip = clips.get(clipUID);
		Integer bodyUID = oldClip.getVideoBody().getBodyUID();
		Integer bodyKeyUID = oldClip.getVideoBody().getBodyKeyUID();
		Integer audioUID = oldClip.getAudioBodyUID();
		VideoEssence ve =  card.loadVideoEssence(bodyUID, corruptedVideoEssences);
		
		if (ve != null)
			videos.put(bodyUID, ve);
		
		// A key UID of -1 means the clip has no key essence, so nothing is loaded for it.
		if (bodyKeyUID >= 0) // -1 is keyless
		{
			ve = card.loadVideoEssence(bodyKeyUID, corruptedVideoEssences);
			
			if (ve != null)
				videos.put(bodyKeyUID, ve);
		}
		
		if (audioUID >= 0) // -1 is no audio clip
		{
			AudioEssence ae = card.loadAudioEssence(audioUID, corruptedAudioEssences);
			if (ae != null)
				audios.put(audioUID, ae);
		}
		
		// The new Clip object replaces the old one in the map; tree nodes still point to the old
		// object.
		Clip temp = card.loadClip(clipUID);
		clips.put(clipUID, temp);
		
		// Add clip in a list
		boolean foundIt = false;
		
		synchronized (cliplists) 
		{
			for (ClipList cl : cliplists.values())
			{
				for (Integer clUid : cl.getClips())
				{
					// clUid is unboxed here, so UIDs are compared by value.
					if (clUid == clipUID)
					{
						temp.clipListOwner = cl;
						foundIt = true;
						break;
					}
				}
				
				if (foundIt)
					break;
			}
		}
		
		return temp;
		
	}
	
	/**
	 * Loads a clip list that is on the card but not yet in memory, with its clips and their
	 * essences. Loaded essences are added even when the list is rejected; if any essence of any
	 * clip fails, that clip is named in corruptedClips and the whole list in corruptedClipLists
	 * instead of being added. Clips that fail to load are skipped without marking the list.
	 */
	public void loadNewCliplist(int cliplistUID) throws Exception
	{
		ClipList cl = card.loadClipList(cliplistUID);
		
		// Local lists shadow the fields so nothing but essences is registered until every clip has
		// been checked.
		List<Clip> clips = new ArrayList<Clip>();
		List<VideoEssence> videos = new ArrayList<VideoEssence>();
		List<AudioEssence> audios = new ArrayList<AudioEssence>();
		boolean oneCorrupted = false;
		
		if (cl != null)
		{
			for (Integer uid : cl.getClips())
			{
				Clip temp = card.loadClip(uid);
				
				if (temp != null)
				{
					temp.clipListOwner = cl;
					clips.add(temp);
				}
				else 
					continue;
				
				int videoBodyUID = temp.getVideoBody().getBodyUID();
				int videoBodyKeyUID = temp.getVideoBody().getBodyKeyUID();
				int audioBodyUID = temp.getAudioBodyUID();
				
				if (videoBodyUID >= 0)
				{
					VideoEssence vb = card.loadVideoEssence(videoBodyUID, corruptedVideoEssences);
					
					if (vb != null)
						videos.add(vb);
					else
					{
						oneCorrupted = true;
						// First failure for this clip adds its name; the later checks test
						// contains so a clip with several failing essences is listed once.
						corruptedClips.add(uid+".clip");
					}
				}
				
				if (videoBodyKeyUID >= 0)
				{
					VideoEssence vb = card.loadVideoEssence(videoBodyKeyUID, corruptedVideoEssences);
					
					if (vb != null)
						videos.add(vb);
					else
					{
						oneCorrupted = true;
						if (!corruptedClips.contains(uid+".clip"))
							corruptedClips.add(uid+".clip");
					}
				}
				
				if (audioBodyUID >= 0)
				{
					AudioEssence ab = card.loadAudioEssence(audioBodyUID, corruptedAudioEssences);
					
					if (ab != null)
						audios.add(ab);
					else
					{
						oneCorrupted = true;
						if (!corruptedClips.contains(uid+".clip"))
							corruptedClips.add(uid+".clip");
					}
				}
			}
		}
		
		for (VideoEssence ve : videos)
			add(ve);
		
		for (AudioEssence ae : audios)
			add(ae);
		
		if (oneCorrupted)
		{
			// Refuse to add this new ClipList to the db because a corrupted clip is part of it
			corruptedClipLists.add(cliplistUID + ".clist");
		}
		else
		{
			// The list is added before its clips so addToTree for each clip finds the owner's
			// node.
			add(cl);
			
			for (Clip cli : clips)
			{
				cli.refreshThumbnail();
				add(cli);
			}
		}
		
		// Runs even when the list was rejected or the card returned no list.
		card.commandGetDiskUsage();
	}
	
	public void deleteAudio(AudioEssence ae)
	{
		List<AudioEssence> toDeleteVector = new ArrayList<AudioEssence>();
		toDeleteVector.add(ae);
		
		deleteAudio(toDeleteVector);
	}
	
	/**
	 * Removes each essence from the map, queues its files named UID plus each associated
	 * extension, and fires its per-UID removed event. Linked video essences with the same UID then
	 * go through deleteVideo, whose own pair lookup finds nothing because these audios are already
	 * out of the map, so the recursion stops. Remaining clips and clip lists are committed and
	 * table rows are removed on the event thread.
	 */
	public void deleteAudio(List<AudioEssence> toDeleteVector)
	{
		List<VideoEssence> deletePaired = new ArrayList<VideoEssence>();
		List<String> filesToDelete = new ArrayList<String>();
		int oldSize = audios.size();
		
		for (AudioEssence ae : toDeleteVector)
		{
			if (ae.hasLinkedEssence())
			{
				// A linked pair is found by sharing the same UID in the other map.
				VideoEssence pair = videos.get(ae.getUID());
				
				if (pair != null)
					deletePaired.add(pair);
			}
			
			int uid = ae.getUID();
			audios.remove(uid);
			
			// Get all extensions
			for (String ext : ae.getAllFileExtensionAssociated())
			{
				filesToDelete.add(uid + ext);
			}
			
			// A failing listener must not stop the delete process
			try { pcs.firePropertyChange(PROP_AUDIO_ESSENCE_REMOVED + uid, false, true); }
			catch (Exception e)
			{
				log.warn("deleteAudio - Error in listener for AudioRemoved " + uid);
			}
		}
		
		// Failures are only logged; the map entries are already gone either way.
		List<String> failedDeleteFiles = card.startThreadedFileDelete(filesToDelete, "audio");
		
		if (failedDeleteFiles.size() > 0)
		{
			log.error("deleteAudio - Problem deleting " + failedDeleteFiles.size() + " audio files");
		}
		
		if (deletePaired.size() > 0)
		{
			deleteVideo(deletePaired);
		}
		
		// Commits every remaining clip and clip list so their files are rewritten after the
		// removals.
		updateAllClipAndClipListReferences();
		final List<Integer> rowsToRemove = new ArrayList<Integer>();
		
		// Row indexes are found on the calling thread by comparing the value at column -1 with
		// each deleted UID, and removed later on the event thread.
		int rowCount = audioTable.getRowCount();
		
		// Refresh audioTable to match the new state of audios map
		for (AudioEssence ae: toDeleteVector)
		{
			for (int i = 0; i < rowCount; i++) 
			{
				if ((Integer)audioTable.getValueAt(i, -1) == ae.getUID())
				{
					rowsToRemove.add(i);
					break;
				}
			}
		}

		// Table changes run on the Swing event thread, and the count event fires there after the
		// rows are gone.
		EventQueue.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Sorting lets rows go from highest to lowest: rows 5, 2, 8 become 2, 5, 8 and are
				// removed as 8, 5, 2, so each remaining index is still valid.
				Collections.sort(rowsToRemove);
				
				// We remove row from the last to the first to avoid problem with the model numbering
				for (int i = rowsToRemove.size() - 1; i >= 0; i--)
				{
					Integer row = rowsToRemove.get(i);
					audioTable.removeRow(row);
				}
				
				pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT, oldSize, audios.size());
			}
		});
		
	}
	
	public void deleteVideo(VideoEssence ve)
	{
		List<VideoEssence> toDelete = new ArrayList<VideoEssence>();
		toDelete.add(ve);
		deleteVideo(toDelete);
	}
	
	/**
	 * Like deleteAudio, but also deletes every clip whose video body now reports no fill essence,
	 * which can cascade into deleteClipList, and recomputes the format flags.
	 */
	public void deleteVideo(List<VideoEssence> todeleteVector)
	{
		List<AudioEssence> deletePaired = new ArrayList<AudioEssence>();
		List<Clip> deleteBecauseAlfaleft = new ArrayList<Clip>();
		List<String> filesToDelete = new ArrayList<String>();
		int oldSize = videos.size();
		
		for (VideoEssence ve : todeleteVector)
		{
			// Audio pair of a linked video is looked up by the same UID.
			if (ve.hasLinkedEssence())
			{
				AudioEssence pair = audios.get(ve.getUID());
				
				if (pair != null)
					deletePaired.add(pair);
			}
			
			int uid = ve.getUID();
			videos.remove(uid);
			
			for (String ext : ve.getAllFileExtensionAssociated())
			{
				filesToDelete.add(uid + ext);
			}
			
			// A failing listener must not stop the delete process
			try { pcs.firePropertyChange(PROP_VIDEO_ESSENCE_REMOVED + uid, false, true); }
			catch (Exception e)
			{
				log.warn("deleteAudio - Error in listener for AudioRemoved " + uid);
			}
		}

		// Look for clips left without a fill essence
		synchronized (clips) 
		{
			// Clips are collected under the lock and deleted only after it is released.
			Collection<Clip> allClips = clips.values();
			
			for (Clip cl : allClips)
			{
				if (cl.getVideoBody().getFillEssence() == null)
					deleteBecauseAlfaleft.add(cl);
			}
		}
		
		// Delete files
		List<String> failedDeleteFiles = card.startThreadedFileDelete(filesToDelete, "video"); 

		if (failedDeleteFiles.size() > 0)
		{
			log.error("deleteVideo - Problem deleting " + failedDeleteFiles.size() + " video files");
		}
		
		if (deletePaired.size() > 0)
			deleteAudio(deletePaired);
		
		// Deleting these clips can also delete clip lists they leave empty.
		if (deleteBecauseAlfaleft.size() > 0)
		{
			deleteClip(deleteBecauseAlfaleft);
		}
		
		// Update all clip and cliplist references
		updateAllClipAndClipListReferences();
		
		// Recomputed after the essences left the map so their formats no longer count.
		refreshAvailableFormat();
		
		final List<Integer> rowsToRemove = new ArrayList<Integer>();
		int rowCount = videoTable.getRowCount();
		
		// Refresh videoTable to match the new state of videos map
		for (VideoEssence ve: todeleteVector)
		{
			for (int i = 0; i < rowCount; i++ ) 
			{
				if ((Integer)videoTable.getValueAt(i, -1) == ve.getUID())
				{
					rowsToRemove.add(i);
					break;
				}
			}
		}
		
		EventQueue.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				Collections.sort(rowsToRemove);
				
				for (int i = rowsToRemove.size() - 1; i >= 0; i--)
				{
					Integer row = rowsToRemove.get(i);
					videoTable.removeRow(row);
				}
				
				pcs.firePropertyChange(PROP_VIDEO_ESSENCE_COUNT, oldSize, videos.size());
			}
		});

	}
	
	public void deleteClip(Clip c)
	{
		List<Clip> toDelete = new ArrayList<Clip>();
		toDelete.add(c);
		deleteClip(toDelete);
	}
	
	/**
	 * For each clip: queue its files, drop it from map and tree, fire its per-UID removed event
	 * and remove it from each clip list whose UID list contains it. After the card delete, any
	 * touched clip list left with no clips is deleted through deleteClipList.
	 */
	public void deleteClip(List<Clip> toDelete)
	{
		List<String> filesToDelete = new ArrayList<String>();
		List<ClipList> clistToDelete = new ArrayList<ClipList>();
		List<ClipList> clistToUpdate = new ArrayList<ClipList>();
		
		for (Clip clip : toDelete)
		{
			for (String ext : clip.getAllFileExtensionAssociated())
				filesToDelete.add(clip.getUID() + ext);
			
			clips.remove(clip.getUID());
			// Runs while the clip still belongs to its list, since findClipNode reaches the node
			// through clipListOwner.
			removeFromTree(clip);
			
			try { pcs.firePropertyChange(PROP_CLIP_REMOVED + clip.getUID(), false, true); }
			catch (Exception e)
			{
				log.warn("deleteClip - Error in listener for AudioRemoved " + clip.getUID());
			}
			
			// Remove the clip from each clip list
			Collection<ClipList> clistCollection = cliplists.values();
			
			for (ClipList cl : clistCollection)
			{
				for (Integer uid : cl.getClips())
				{
					// Integer unboxes here, so this is a value comparison.
					if (uid == clip.getUID())
					{
						cl.removeClip(clip);
						clistToUpdate.add(cl);
						// Stops at the first match, which also leaves the UID loop right after
						// removeClip may have changed the collection being iterated.
						break;
					}
				}
			}
		}
		
		List<String> failedFileDelete = card.startThreadedFileDelete(filesToDelete, null);
		
		if (failedFileDelete.size() > 0)
		{
			log.error("deleteClip - Problem deleting " + failedFileDelete.size() + " clip files");
		}
		
		// Clip lists left empty are deleted too
		for (ClipList cl : clistToUpdate)
		{
			if (cl.getClips().size() == 0)
				clistToDelete.add(cl);
		}
		
		if (clistToDelete.size() > 0)
			deleteClipList(clistToDelete);
	}
	
	public void deleteClipList(ClipList cl)
	{
		List<ClipList> toDelete = new ArrayList<ClipList>();
		toDelete.add(cl);
		
		deleteClipList(toDelete);
	}
	
	/**
	 * Removes each list from map and tree, fires its per-UID removed event, queues its files and
	 * collects its clips still in the map. Those clips go through deleteClip, which only scans
	 * lists still in the map, so the deleted lists are not revisited. Table rows are then removed
	 * on the event thread.
	 */
	public void deleteClipList(List<ClipList> clistToDelete)
	{
		List<String> filesToDelete = new ArrayList<String>();
		List<Clip> clipToDelete = new ArrayList<Clip>(); 
		
		int oldSize = cliplists.size();
		
		for (ClipList cl : clistToDelete)
		{
			for (String ext : cl.getAllFileExtensionAssociated())
			{
				filesToDelete.add(cl.getUID() + ext);
			}
			
			// Remove the clip list from the main DB
			cliplists.remove(cl.getUID());
			// Removing the list node takes its clip nodes along, so the later deleteClip finds
			// none to remove.
			removeFromTree(cl);
			
			// Remove clip list from display
			pcs.firePropertyChange(PROP_CLIPLIST_REMOVED + cl.getUID(), false, true);
			
			// Delete all clips of the list too
			for (Integer uid : cl.getClips())
			{
				Clip c = clips.get(uid);
				
				if (c != null)
					clipToDelete.add(c);
			}
		}
		
		List<String> failedFileDelete = card.startThreadedFileDelete(filesToDelete, null);
		
		if (failedFileDelete.size() > 0)
		{
			log.error("deleteClipList - Problem deleting " + failedFileDelete.size() + " clip list files");
		}
		
		if (clipToDelete.size() > 0)
			deleteClip(clipToDelete);
		
		final List<Integer> rowsToRemove = new ArrayList<Integer>();
		
		// Refresh cliplisteTable to match the new state of cliplists map
		int rowCount = cliplistTable.getRowCount();
		
		for (ClipList clToDelete : clistToDelete)
		{
			for (int i = 0; i < rowCount; i++) 
			{
				if ((Integer)cliplistTable.getValueAt(i, -1) == clToDelete.getUID())
				{
					rowsToRemove.add(i);
					break;
				}
			}
		}
		
		EventQueue.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				Collections.sort(rowsToRemove);
				
				for (int i = rowsToRemove.size() - 1; i >= 0; i--)
				{
					cliplistTable.removeRow(rowsToRemove.get(i));
				}
				
				pcs.firePropertyChange(PROP_CLIP_LIST_COUNT, oldSize, cliplists.size());
			}
		});
	}
	
	/**
	 * Commits every clip, then every clip list, each under its map lock; the first exception skips
	 * all remaining commits and is only logged.
	 */
	private void updateAllClipAndClipListReferences()
	{
		try 
		{
			synchronized (clips) 
			{
				Collection<Clip> allclip = clips.values();
			
				for (Clip cl : allclip)
					cl.commit();
			}
			
			synchronized (cliplists) 
			{
				Collection<ClipList> cllists = cliplists.values();
			
				for (ClipList cllist : cllists)
					cllist.commit();
			}
		} 
		catch (Exception e) 
		{ 
			log.error("updateAllClipAndClipListReferences -", e); 
		}
	}
	
	/**
	 * Clears every flag, then sets one per output format used by a stored video: a video with
	 * value 3 sets index 3, and values at or beyond the array length are ignored.
	 */
	private void refreshAvailableFormat()
	{
		for (int i = 0; i < formats_available.length; i++)
			formats_available[i] = false;
			
		synchronized (videos) 
		{
			Collection<VideoEssence> allVideo = videos.values();
		
			for (VideoEssence vid : allVideo)
			{
				if (vid.getFormat().getCardOutputFormat() < formats_available.length)
					formats_available[vid.getFormat().getCardOutputFormat()] = true;
			}
		}
	}
	
	/**
	 * Returns a UID in 1..MAX_UID unused in the map for the type: "video", "audio" and "clip" pick
	 * their maps, any other string picks clip lists. Twenty random draws are tried, then a scan
	 * from 1; when all 9999 are taken a RuntimeException is thrown. Nothing is reserved, so two
	 * calls before an add can return the same UID.
	 */
	public  int getAvailableUID(String type)
	{
		int result;
		int maxTry = 20;
		
		Set<Integer> uids;
		
		if ("video".equals(type))
			uids = videos.keySet();
		else if ("audio".equals(type))
			uids = audios.keySet();
		else if ("clip".equals(type))
			uids = clips.keySet();
		else
			uids = cliplists.keySet();
			
		// We look for a random UID and quit after maxTry
		while (maxTry-- > 0)
		{
			result = RANDOM.nextInt(MAX_UID) + 1;
			if (!uids.contains(new Integer(result)))
				return result;
		}	
		
		// Random failed, we walk from UID 1 to MAX_UID
		for (int i = 1; i <= MAX_UID; i++)
		{
			if (!uids.contains(new Integer(i)))
				return i;
			else
				maxTry++;
		}
		
		// we couldnt find anything
		throw new RuntimeException("No more "+type+" UIDs available");
	}
	
	/**
	 * Reloads everything: five threads fetch audio, video, clips, clip lists and thumbnails while
	 * this thread loads card info, then all are joined. Thumbnails go to their videos, clips are
	 * checked against the essence maps and clip lists against the new clip map, owners are set,
	 * lonely clips are converted and format flags recomputed before the final events.
	 */
	private void loadAll() 
	{
		// Results are gathered in final locals so the anonymous threads can fill them; the joins
		// make their writes visible here.
		final List<Clip> nonValidatedClips = new ArrayList<Clip>();
		final List<ClipList> nonValidatedClipLists = new ArrayList<ClipList>();
		final Map<Integer, ImageCache.SmartImage> thumbnails = new HashMap<Integer, ImageCache.SmartImage>();
		
		final List<String> invalidClipNames = new ArrayList<String>();
		final List<String> invalidClipListNames = new ArrayList<String>();
		
		// Used to check loading time speed
		long start = System.currentTimeMillis();
		
		// No data have been fully loaded yet
		pcs.firePropertyChange(PROP_ALL_DATA_LOADED, true, false);
		
		// "Master" threads that load all resources
		Thread audioLoader = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pcs.firePropertyChange(PROP_AUDIO_ESSENCES_LOADING, false, true);
				loadAllAudioEssences();
				pcs.firePropertyChange(PROP_AUDIO_ESSENCES_LOADED, false, true);
			}
		}, "LoadAllAudioEssence Master Thread");
		
		Thread videoLoader = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pcs.firePropertyChange(PROP_VIDEO_ESSENCES_LOADING, false, true);
				loadAllVideoEssences();
				pcs.firePropertyChange(PROP_VIDEO_ESSENCES_LOADED, false, true);
			}
		}, "LoadAllVideoEssence Master Thread");
		
		Thread clipLoader = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pcs.firePropertyChange(PROP_CLIPS_LOADING, false, true);
				// The card fills invalidClipNames with names it could not read.
				nonValidatedClips.addAll(card.loadAllClips(invalidClipNames));
				pcs.firePropertyChange(PROP_CLIPS_LOADED, false, true);
			}
		}, "LoadAllClip Master Thread");
		
		Thread clipListLoader = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pcs.firePropertyChange(PROP_CLIPLISTS_LOADING, false, true);
				nonValidatedClipLists.addAll(card.loadAllClipLists(invalidClipListNames));
				pcs.firePropertyChange(PROP_CLIPLISTS_LOADED, false, true);
			}
		}, "LoadAllClipList Master Thread");
		
		Thread thumbnailLoader = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				pcs.firePropertyChange(PROP_THUMBNAIL_LOADING, false, true);
				// Thumbnails are keyed by video essence UID and attached after the joins.
				thumbnails.putAll(card.loadAllThumbnails());
				pcs.firePropertyChange(PROP_THUMBNAIL_LOADED, false, true);
			}
		}, "LoadThumbnails Master Thread");
		
		// Start the loading thread
		audioLoader.start();
		videoLoader.start();
		clipLoader.start();
		clipListLoader.start();
		thumbnailLoader.start();
		
		// Load more info from the card that can be required by the UI before every component is loaded
		loadCardInformation();
		
		// Wait for all thread to be done
		try { audioLoader.join(); } catch (InterruptedException e) { log.error("Error Loading Audio", e); }
		// An interrupted join is only logged, and loading goes on with whatever the thread
		// produced.
		try { videoLoader.join(); } catch (InterruptedException e) { log.error("Error Loading Video", e); }
		try { clipLoader.join();  } catch (InterruptedException e) { log.error("Error Loading Clips", e); }
		try { clipListLoader.join(); } catch (InterruptedException e) { log.error("Error Loading Clip List", e); }
		try { thumbnailLoader.join(); } catch (InterruptedException e) { log.error("Error Loading Thumbnails", e); }
		
		// End speed check
		long stop = System.currentTimeMillis();
		
		log.debug("loadAll - loaded everything in " + (stop-start) + " ms");
		
		// Thumbnails with no matching video essence are ignored.
		for (Integer key : thumbnails.keySet())
		{
			VideoEssence ve = videos.get(key);
			
			if (ve != null)
			{
				ve.setThumbnail(thumbnails.get(key));
			}
		}
		
		// validateClips clears corruptedClips, so the loader's invalid names are added after it,
		// not before.
		List<Clip> validatedClips = validateClips(nonValidatedClips);
		corruptedClips.addAll(invalidClipNames);
		
		synchronized (clips) 
		{
			// Clips that failed validation, and the temp clip, are left out of the new map.
			clips.clear();
			
			for (Clip cl : validatedClips)
			{
				if (cl.getUID() == TEMP_CLIP_ID)
				{
					// Temp clip is supposed to be in the temp directory
					continue;
				}
				
				clips.put(cl.getUID(), cl);
				cl.refreshThumbnail();
			}
		}
		
		// Runs after the clip map is filled, because each clip list is checked against it.
		List<ClipList> validatedClipList = validateClipLists(nonValidatedClipLists);
		corruptedClipLists.addAll(invalidClipListNames);
		
		synchronized (cliplists) 
		{
			cliplists.clear();
			
			for (ClipList cl : validatedClipList)
			{
				if (cl.getUID() == TEMP_CLIP_ID)
				{
					// Temp clip list is supposed to be in the temp directory
					continue;
				}
				
				cliplists.put(cl.getUID(), cl);
				for (Integer clipID : cl.getClips())
				{
					Clip clip = clips.get(clipID);
					// Validation proved every listed UID is in clips, so clip is not null; a clip
					// listed by several lists ends up owned by the last one processed.
					clip.clipListOwner = cl;
				}
			}
		}
		
		long associationDone = System.currentTimeMillis();
		log.debug("loadAll - Finished build clips association in " + (associationDone-stop) + " ms");
		
		// Must follow the owner assignment, since it looks for clips that still have no owner.
		handleVersionUpgrade();
		
		// Compile format available
		refreshAvailableFormat();
			
		// 1 is the record mode
		if (card.getCardMode() == 1)
		{
			if (	corruptedAudioEssences.size() > 0
				 || corruptedVideoEssences.size() > 0
				 || corruptedClips.size() > 0
				 || corruptedClipLists.size() > 0)
					log.info("Detected corrupted clips but the card is in record mode and the corruption may be just files beeing recorded."+
							 " Corrupted won't be shown in the list. Go to Playback mode and refresh to detect corrupted clips.");
			
			// If in record mode -> don't report to user any warning about corrupted files cause they are probably beeing recorded at the moment
			corruptedAudioEssences.clear();
			corruptedVideoEssences.clear();
			corruptedClips.clear();
			corruptedClipLists.clear();
		}
		
		// Old value -1 differs from any size, so these counts are always delivered.
		pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT, -1, audios.size());
		pcs.firePropertyChange(PROP_VIDEO_ESSENCE_COUNT, -1, videos.size());
		pcs.firePropertyChange(PROP_CLIP_LIST_COUNT, -1, cliplists.size());
		
		// Data is loaded... return to regular state
		pcs.firePropertyChange(PROP_ALL_DATA_LOADED, false, true);
	}
	
	/**
	 * Gives each clip without a clip list its own one-clip list, named after the clip, copies its
	 * loop and end behaviour, stores it in the map and commits it to the card. The table and tree
	 * are not touched; doFullRefresh rebuilds them from the map afterwards.
	 */
	private void handleVersionUpgrade()
	{
		// Create list of unassociated clips
		List<Clip> temp = new ArrayList<Clip>();
		
		synchronized (clips) 
		{
			Collection<Clip> allclips = clips.values(); 
		
			for (Clip cl : allclips)
			{
				if (cl.clipListOwner == null)
				{
					temp.add(cl);
				}
			}
		}
		
		if (temp.size() > 0)
		{
			// Clips without a clip list come from an older file format:
			// build a clip list for each of them
			
			log.info("handleVersionUpgrade - There is " + temp.size() + " lonely clips, creating clip lists");
			
			pcs.firePropertyChange(PROP_CONVERT_CLIPS_STARTED, false, true);
			
			
			long start = System.currentTimeMillis();
			
			for (Clip cl : temp)
			{
				// getAvailableUID("clist") falls into the clip list branch because "clist" matches
				// none of the other type names.
				ClipList cll = new ClipList();
				
				cll.addClip(cl);
					
				// Clips 0 and 1 keep their uid in their new clip list
				if (cl.getUID() != 0 && cl.getUID() != 1)
					cll.setUID(getAvailableUID("clist"));
				else
					cll.setUID(cl.getUID());
				
				cll.setName(cl.getName());
				
				// Deal with old loop attrib
				if (cl.getOldBodyLoop() == 0)
				{
					// Old loop value 0 maps to a loop count of 0; any other value maps to 1.
					cll.setLoopCount(0);
					
					// Rewrite the clip, except clips 0 and 1
					if (cl.getUID() != 0 && cl.getUID() != 1)
					{
						try { cl.commit(); } 
						catch (Exception e) { log.error("handleVersionUpgrade - Error committing clip " + cl.getUID(), e); }
					}
				}
				else
					cll.setLoopCount(1);
				
				// Copy end of clip behavior
				int endBehavior = cl.getEndClipBehavior();
	
				// A negative end behaviour leaves the new list's default untouched.
				if (endBehavior >= 0)
					cll.setEndBehavior(endBehavior);
				
				cliplists.put(cll.getUID(), cll);
				
				// Write the new clip list to file
				try { cll.commit(); } 
				catch (Exception e) { log.error("handleVersionUpgrade - Error committing clip list " + cll.getUID(), e); }
				
			}
			
			long end = System.currentTimeMillis();
			
			log.debug("handleVersionUpgrade - Built all clip list in " + (end - start) + " ms");
			log.info("handleVersionUpgrade - Completed clip list creation");
			pcs.firePropertyChange(PROP_CONVERT_CLIPS_COMPLETED, false, true);
		}
	}		

	/**
	 * Called by loadAll on its own thread while the loader threads run.
	 */
	public void loadCardInformation()
	{
		card.loadCardInfo();
	}
	
	
	/**
	 * Replaces the video map wholesale under its lock; the card's error names replace the previous
	 * corrupted video list.
	 */
	private void loadAllVideoEssences() 
	{
		ArrayList<String> error = new ArrayList<String>();
		List<VideoEssence> results = card.loadAllVideoEssences(error);
		
		synchronized (videos) 
		{
			videos.clear();
			
			for (VideoEssence ve : results)
			{
				videos.put(ve.getUID(), ve);
			}	
		}
		
		synchronized (corruptedVideoEssences) 
		{
			corruptedVideoEssences.clear();
			corruptedVideoEssences.addAll(error);
		}
	}
	
	/**
	 * Audio counterpart of loadAllVideoEssences: the map and corrupted audio list are both
	 * replaced.
	 */
	private void loadAllAudioEssences()
	{
		ArrayList<String> error = new ArrayList<String>();
		List<AudioEssence> results = card.loadAllAudioEssences(error);
		
		synchronized (audios) 
		{
			audios.clear();
			
			for (AudioEssence ae : results)
			{
				audios.put(ae.getUID(), ae);
			}
		}
		
		synchronized (corruptedAudioEssences) 
		{
			corruptedAudioEssences.clear();
			corruptedAudioEssences.addAll(error);
		}
	}
	

	/**
	 * A clip passes when its fill UID is non-negative and stored, its key UID is negative or
	 * stored, and its audio UID is negative or stored; otherwise its name goes to corruptedClips.
	 * Fill 5 stored, key -1, audio 9 missing gives a rejected "N.clip" entry. The temp clip is
	 * skipped without a record.
	 */
	private List<Clip> validateClips(List<Clip> nonValidatedClips)
	{
		List<Clip> validatedClips = new ArrayList<Clip>();
		
		// Clearing here is why loadAll adds loader errors only after this call.
		corruptedClips.clear();
		
		for (Clip clip : nonValidatedClips)
		{
			if (clip.getUID() == TEMP_CLIP_ID)
				continue;
			
			ClipVideoElement videoBody = clip.getVideoBody();
			int uid = videoBody.getBodyUID();
			int uidKey = videoBody.getBodyKeyUID();
			int audioUID = clip.getAudioBodyUID();
			
			// Check all links are valid for a given clip
			if (uid >= 0 && videos.get(uid) != null)
			{
				if (uidKey >= 0 && videos.get(uidKey) == null)
				{
					corruptedClips.add(clip.getUID()+".clip");
					continue;
				}
			}
			else
			{
				corruptedClips.add(clip.getUID()+".clip");
				continue;
			}
			
			if (audioUID >= 0 && audios.get(audioUID) == null)
			{
				corruptedClips.add(clip.getUID()+".clip");
				continue;
			}

			validatedClips.add(clip);
		}
		
		return validatedClips;
	}
	
	/**
	 * Rejects a clip list at its first clip UID that has no stored clip, recording "UID.clist";
	 * the temp list is skipped without a record.
	 */
	private List<ClipList> validateClipLists(List<ClipList> nonValidatedClipLists)
	{
		List<ClipList> validatedClipLists = new ArrayList<ClipList>();
		corruptedClipLists.clear();
		
		boolean allClipsAssociated = true;
		
		for (ClipList clipList : nonValidatedClipLists)
		{
			if (clipList.getUID() == TEMP_CLIP_ID)
			{
				// Temp clip list is supposed to be in the temp directory
				continue;
			}
			
			// Reset per list so one rejection does not carry over to the next.
			allClipsAssociated = true;
			
			for (Integer clipUID : clipList.getClips())
			{
				Clip clipAssociated = clips.get(clipUID);
				
				if (clipAssociated == null)
				{
					corruptedClipLists.add(clipList.getUID()+".clist");
					allClipsAssociated = false;
					break;
				}
			}
			
			if (allClipsAssociated)
				validatedClipLists.add(clipList);
		}
		
		return validatedClipLists;
	}

	/**
	 * Scans all the VideoEssences objects and return the largest file
	 * @return the largest MJ2 file size
	 */
	public long getBiggestFileSize()
	{
		// Returns 0 when no video essences are stored.
		long size = 0;

		Collection<VideoEssence> videoEssences = videos.values();
		
		for (VideoEssence video : videoEssences)
		{
			if (video.getMJ2FileSize() > size)
				size = video.getMJ2FileSize();
		}
		
		return size;
	}

	/**
	 * For debug -- Do a complete refresh loading all db 
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// For debug
		BasicConfigurator.configure();
		// Debug entry point: configures log4j at debug level, loads everything from a card and
		// then sleeps forever to keep the process alive.
		Logger.getRootLogger().setLevel(Level.DEBUG);
		
		Card card = new Card("10.0.12.161");
		
		DataManager dm = DataManager.getInstance();
		
		dm.setCard(card);
		
		dm.loadAll();
		
		while (true)
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e){}
		}
		
	}
	
	/**
	 * Per-UID removed events are only heard by listeners registered here under the full suffixed
	 * name.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Listeners added here receive every event, including each per-UID removed event.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		pcs.removePropertyChangeListener(listener);
	}
}
