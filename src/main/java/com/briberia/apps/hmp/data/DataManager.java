/*
 * Keeps an in-memory mirror, keyed by UID, of the audio essences, video essences, clips and clip
 * lists stored on the current card, and shows them in Swing table models and in a tree of clip
 * lists and their clips. One shared instance follows the ConnectionManager's card. loadAll fetches
 * everything in five parallel threads, then checks cross-references, links each clip to its owning
 * clip list and records the names of corrupted files. The add, reload and delete methods keep the
 * maps, the card files, the table rows and the tree in step, and report each change through
 * PropertyChangeSupport events. Deletions cascade to linked essences, to clips left without a fill
 * essence and to clip lists left empty, and new UIDs avoid both the UIDs in use and those listed
 * in the current connection's resume files.
 */
package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.HMPUtility;
import com.briberia.apps.hmp.comm.Card;
import com.briberia.apps.hmp.comm.ConnectionManager;
import com.briberia.apps.hmp.model.AudioEssenceTableModel;
import com.briberia.apps.hmp.model.ClipListTableModel;
import com.briberia.apps.hmp.model.VideoEssenceTableModel;
import com.briberia.apps.hmp.tools.HMPObjectSorter;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.Logger;

/**
 * The table and tree models are created lazily by their getters. Any path that updates them
 * (updateTables, the add and delete methods, updateFullTree) dereferences those fields, so the
 * getters must run first.
 */
public class DataManager {

	// INFO : Making database manager an observer singleton because it should only be instantiated
	// once unique per connection, and any update on the connection will propagate to the manager

	private static final Logger log = Logger.getLogger(DataManager.class);

	/**
	 * One shared generator supplies the random first guesses in getAvailableUID.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Type codes for getAvailableUID, isIDAvailable and getUIDsInUse. Any value other than AUDIO,
	 * VIDEO or CLIP falls through to the clip-list map.
	 */
	public static final int AUDIO = 0;
	public static final int VIDEO = 1;
	public static final int CLIP = 2;
	public static final int CLIPLIST = 3;

	/**
	 * Lies above MAX_UID, so getAvailableUID never returns it. loadAll and both validators drop
	 * clips and clip lists carrying this UID.
	 */
	public static final int TEMP_CLIP_ID = 10000;

	// Highest UID that can be assigned
	private static final int MAX_UID = 9999;

	/**
	 * The LOADING/LOADED pairs are fired from the worker thread doing that load inside loadAll, so
	 * their listeners run off the event dispatch thread.
	 */
	public static final String PROP_AUDIO_ESSENCES_LOADING = "AudioEssencesLoading";
	public static final String PROP_AUDIO_ESSENCES_LOADED = "AudioEssencesLoaded";

	public static final String PROP_VIDEO_ESSENCES_LOADING = "VideoEssencesLoading";
	public static final String PROP_VIDEO_ESSENCES_LOADED = "VideoEssencesLoaded";

	public static final String PROP_CLIPS_LOADING = "ClipsLoading";
	public static final String PROP_CLIPS_LOADED = "ClipsLoaded";

	public static final String PROP_CLIPLISTS_LOADING = "CliplistsLoading";
	public static final String PROP_CLIPLISTS_LOADED = "CliplistsLoaded";

	public static final String PROP_THUMBNAIL_LOADING = "ThumbnailsLoading";
	public static final String PROP_THUMBNAIL_LOADED = "ThumbnailsLoaded";
	
	/**
	 * loadAll fires this with true to false before loading and with false to true when done, so a
	 * listener can tell the start from the end by the new value.
	 */
	public static final String PROP_ALL_DATA_LOADED = "AllDataLoaded";
	
	public static final String PROP_CONVERT_CLIPS_STARTED = "ConvertClipsStarted";
	public static final String PROP_CONVERT_CLIPS_COMPLETED = "ConvertClipsCompleted";
	
	/**
	 * The count events carry old and new sizes. PropertyChangeSupport drops an event whose old and
	 * new values are equal and non-null, so an add that only replaces an entry fires no count
	 * event.
	 */
	public static final String PROP_CLIP_LIST_COUNT = "ClipListCount";
	public static final String PROP_AUDIO_ESSENCE_COUNT = "AudioEssenceCount";
	public static final String PROP_VIDEO_ESSENCE_COUNT = "VideoEssenceCount";
	
	/**
	 * The removal names get the UID appended before firing: 42 gives "AudioEssenceRemoved42". A
	 * listener registered through the named addPropertyChangeListener can therefore follow a
	 * single object.
	 */
	public static final String PROP_AUDIO_ESSENCE_REMOVED = "AudioEssenceRemoved";
	public static final String PROP_VIDEO_ESSENCE_REMOVED = "VideoEssenceRemoved";
	public static final String PROP_CLIP_REMOVED = "ClipRemoved";
	
	public static final String PROP_CLIP_ADDED = "ClipAdded";
	
	public static final String PROP_CLIPLIST_REMOVED = "ClipListRemoved";
	
	public static final String PROP_CLIPLIST_ADDED = "ClipListAdded";
	
	public static final String PROP_CLIPLIST_UID_CHANGED = "ClipListUidChanged";
	
	public static final String PROP_CLIPLIST_CHANGED = "ClipListChanged";
	
	public static final String PROP_FIRST_INITIALIZATION = "FirstInitialization";

	/**
	 * Keyed by the same UID that starts each object's card file names (UID followed by an
	 * extension). Loader threads and the add and delete paths synchronize on the map objects
	 * themselves.
	 */
	private final HashMap<Integer, ClipList> cliplists = new HashMap<Integer, ClipList>();
	private final HashMap<Integer, Clip> clips = new HashMap<Integer, Clip>();
	private final HashMap<Integer, VideoEssence> videos = new HashMap<Integer, VideoEssence>();
	private final HashMap<Integer, AudioEssence> audios = new HashMap<Integer, AudioEssence>();

	/**
	 * Null until the matching getter is first called. After that, the same instances are reused
	 * for the lifetime of the singleton.
	 */
	private ClipListTableModel cliplistTable;
	private VideoEssenceTableModel videoTable;
	private AudioEssenceTableModel audioTable;
	private DefaultTreeModel treeModel;
	private DefaultMutableTreeNode treeRoot;

	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Hold file names such as "12.clip" or "3.clist" for objects that failed to load or validate.
	 * The getters hand out these live lists rather than copies.
	 */
	private final List<String> corruptedClips = new ArrayList<String>();
	private final List<String> corruptedClipLists = new ArrayList<String>();
	private final List<String> corruptedVideoEssences = new ArrayList<String>();
	private final List<String> corruptedAudioEssences = new ArrayList<String>();

	private static DataManager instance;
	
	/**
	 * One flag per card output format index 0 to 5. refreshAvailableFormat rebuilds the flags from
	 * the current video essences.
	 */
	public boolean formats_available[] = new boolean[6];

	private Card card;
	// Card on which the clip list listener has been registered
	private Card listenedCard;
	/**
	 * Fetched once when the field is initialized; the constructor subscribes to it.
	 */
	private ConnectionManager cm = ConnectionManager.getInstance();
	
	// check every second max
	private long lastUnavailableIDLoad = 0;
	
	/**
	 * UIDs read from resume files: all kinds together, then those under keys starting with "audio"
	 * and with "video". reloadResumeID replaces the three lists wholesale rather than changing
	 * them in place.
	 */
	private List<Integer> currentResumeIDList = new ArrayList<Integer>();
	private List<Integer> currentResumeAudioID = new ArrayList<Integer>();
	private List<Integer> currentResumeVideoID = new ArrayList<Integer>();

	/**
	 * Private; instances come only from getInstance.
	 */
	private DataManager() {
		// Every ConnectionManager property change re-reads its card. setCard ignores a card object
		// it already listens to, so repeated events add no listeners.
		cm.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				setCard(cm.getCard());
			}

		});
		// Set directly without registering a listener. listenedCard stays null, so the first
		// setCard call, even with this same card, registers one.
		this.card = cm.getCard();
	}

	/**
	 * Lazy creation under the class lock, so concurrent first calls cannot build two managers.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Synchronized, so two connection events cannot both pass the identity check and register
	 * twice.
	 */
	public synchronized void setCard(Card card) {
		this.card = card;
		
		// Identity comparison: at most one clip-list listener per card object, however often the
		// card is set again.
		if (card == this.listenedCard)
			return;
		this.listenedCard = card;
		
		this.card.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				 // A "clipListAdded" event carries the new clip list's UID as its new value. That
				 // list and everything it references is loaded from the card; any failure is only
				 // logged.
				 if ( "clipListAdded".equals(  event.getPropertyName() ) ) {
					
					Integer cliplistId = (Integer)event.getNewValue();
					
					try {
						loadNewCliplist(cliplistId);
				
					} catch (Exception e) {	
						log.error("propertyChanged - CLIP_ADDED - Unable to reload clipList id " + cliplistId);
					}
					
				 }
			}
		});
	}

	private Card getCard() {
		return this.card;
	}

	/**
	 * Returns null when no clip has that UID; the other single-object getters behave the same way.
	 */
	public Clip getClip(int uid) {
		return this.clips.get(uid);
	}

	/**
	 * Return a copy of the Clips map
	 */
	public Map<Integer, Clip> getClips() {
		// HashMap.clone is shallow. Callers may add or remove entries without touching the
		// manager, but the Clip objects themselves are shared.
		return (Map<Integer, Clip>) this.clips.clone();
	}

	public AudioEssence getAudioEssence(int uid) {
		return this.audios.get(uid);
	}

	public VideoEssence getVideoEssence(int uid) {
		return this.videos.get(uid);
	}

	/**
	 * Return a copy of the ClipLists map
	 */
	public Map<Integer, ClipList> getClipLists() {
		return (Map<Integer, ClipList>) this.cliplists.clone();
	}

	/**
	 * Return a copy of the AudioEssences map
	 */
	public Map<Integer, AudioEssence> getAudioEssences() {
		return (Map<Integer, AudioEssence>) this.audios.clone();
	}

	/**
	 * Return a copy of the VideoEssences map
	 */
	public Map<Integer, VideoEssence> getVideoEssences() {
		return (Map<Integer, VideoEssence>) this.videos.clone();
	}

	public ClipList getClipList(int uid) {
		return this.cliplists.get(uid);
	}

	/**
	 * Becomes true as soon as any one of the four corrupted-name lists is non-empty.
	 */
	public boolean hasCorruptedFile() {
		boolean noCorruption = true;
		noCorruption &= this.corruptedAudioEssences.isEmpty();
		noCorruption &= this.corruptedVideoEssences.isEmpty();
		noCorruption &= this.corruptedClips.isEmpty();
		noCorruption &= this.corruptedClipLists.isEmpty();
		return !noCorruption;
	}

	/**
	 * The live list: clearing or editing it changes what hasCorruptedFile reports.
	 */
	public List<String> getCorruptedClips() {
		return this.corruptedClips;
	}

	public List<String> getCorruptedClipLists() {
		return this.corruptedClipLists;
	}

	public List<String> getCorruptedVideoEssences() {
		return this.corruptedVideoEssences;
	}

	public List<String> getCorruptedAudioEssences() {
		return this.corruptedAudioEssences;
	}

	/**
	 * Only the name lists are cleared; the tree is then rebuilt from the current clip-list map.
	 */
	public void cleanCorruptedLists() {
		this.corruptedClips.clear();
		this.corruptedClipLists.clear();
		this.corruptedVideoEssences.clear();
		this.corruptedAudioEssences.clear();

		updateFullTree();
	}

	/**
	 * Empties the in-memory maps only; card files are untouched. The tables and the tree are then
	 * rebuilt empty.
	 */
	public synchronized void cleanAllTable() {
		this.cliplists.clear();
		this.clips.clear();
		this.audios.clear();
		this.videos.clear();
		this.updateTables();
	}

	/**
	 * Clean up everything and reload all from the card
	 */
	public synchronized void doFullRefresh() {
		// loadAll returns only after joining its five loader threads, so updateTables always sees
		// finished maps.
		this.loadAll();
		this.updateTables();
	}

	/**
	 * Replaces each table's rows with the map values in HashMap iteration order. Only the tree is
	 * sorted.
	 */
	private void updateTables() {
		audioTable.updateDataVector(new Vector<AudioEssence>(audios.values()));
		videoTable.updateDataVector(new Vector<VideoEssence>(videos.values()));
		cliplistTable.updateDataVector(new Vector<ClipList>(cliplists.values()));

		updateFullTree();
	}

	/**
	 * Created once; later calls return the same model, so views stay bound to it.
	 */
	public VideoEssenceTableModel getVideoEssencesTableModel() {
		if (this.videoTable == null)
			this.videoTable = new VideoEssenceTableModel();
		return this.videoTable;
	}

	public AudioEssenceTableModel getAudioEssencesTableModel() {
		if (this.audioTable == null)
			this.audioTable = new AudioEssenceTableModel();
		return this.audioTable;
	}

	public ClipListTableModel getClipListTableModel() {
		if (this.cliplistTable == null)
			this.cliplistTable = new ClipListTableModel();
		return this.cliplistTable;
	}
	/**
	 * Creates the model once around an empty root. updateFullTree later swaps in a fully built
	 * root.
	 */
	@SuppressWarnings("unchecked")
	public DefaultTreeModel getTreeModel() {
		if (this.treeModel == null) {
			this.treeRoot = new DefaultMutableTreeNode();
			this.treeModel = new DefaultTreeModel(this.treeRoot);
		}

		return this.treeModel;
	}
	/**
	 * Discards the whole tree and rebuilds it as root, then one node per clip list, then one child
	 * per clip in getClipsVector order. setRoot makes tree listeners see a complete structure
	 * change. It locks on treeModel, so getTreeModel must already have run.
	 */
	@SuppressWarnings("unchecked")
	private void updateFullTree() {
		synchronized (this.treeModel) {
			// Get all cliplists from the hashmap
			Collection<ClipList> list = cliplists.values();

			// Create a real list to sort them using our sorter
			List<ClipList> cliplistList = new ArrayList<ClipList>();
			for (ClipList cliplist : list) {
				cliplistList.add(cliplist);
			}

			// Clip lists are ordered with HMPObjectSorter in its UID mode, so they do not follow
			// HashMap order.
			Collections.sort(cliplistList, new HMPObjectSorter(HMPObjectSorter.SORT_BY_UID, true));

			// Rebuild the full index
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("HMP1801");

			for (ClipList cliplist : cliplistList) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(cliplist);

				for (Clip clip : cliplist.getClipsVector()) {
					DefaultMutableTreeNode subnode = new DefaultMutableTreeNode(
							clip);
					node.add(subnode);
				}

				node.setUserObject(cliplist);

				root.add(node);
			}
			this.treeModel.setRoot(root);
		}
	}

	/**
	 * Update the tree structure to the proper cliplist.
	 * 
	 * @param clipList
	 */
	@SuppressWarnings("unchecked")
	public void updateTreeClipOrder(ClipList clipList) {
		// Removes every clip child of the clip list's node and reinserts one node per clip in the
		// list's current getClipsVector order. Going through the model makes listeners receive
		// removal and insertion events. Nothing happens when the clip list has no node in the
		// tree.
		synchronized (this.treeModel) {
			DefaultMutableTreeNode clipListNode = findClipListNode(clipList);
			if (clipListNode != null) {
				// Remove all previous subnodes to get a clean list
				Enumeration<?> children = clipListNode
						.children();
				// The children are copied first because removeNodeFromParent changes the same
				// child collection the enumeration is walking.
				List<DefaultMutableTreeNode> childrenList = new ArrayList<DefaultMutableTreeNode>();
				while (children.hasMoreElements()) {
					childrenList.add((DefaultMutableTreeNode) children.nextElement());
				}

				for (DefaultMutableTreeNode child : childrenList) {
					this.treeModel.removeNodeFromParent(child);
				}

				// Indexes 0, 1, 2 and so on make the tree order match the clip vector exactly.
				int insertIndex = 0;

				// Iterate over each clip in the cliplist
				for (Clip clip : clipList.getClipsVector()) {
					DefaultMutableTreeNode subnode = new DefaultMutableTreeNode(
							clip);
					this.treeModel.insertNodeInto(subnode, clipListNode,
							insertIndex++);
				}

			}
		}
	}

	/**
	 * Compares with == rather than equals, so only the exact ClipList object in the tree matches.
	 * Returns null when no root child holds it. Every root child's user object is cast to
	 * ClipList.
	 */
	@SuppressWarnings("unchecked")
	private DefaultMutableTreeNode findClipListNode(ClipList clipList) {
		Enumeration<?> children = ((DefaultMutableTreeNode) this.treeModel.getRoot()).children();
		DefaultMutableTreeNode node = null;
		boolean found = false;
		while (children.hasMoreElements()) {
			node = (DefaultMutableTreeNode) children.nextElement();

			if ((ClipList) node.getUserObject() == clipList) {
				found = true;
				break;
			}
		}

		if (found) {
			return node;		
		}

		return null;
	}

	/**
	 * The same identity search, limited to the children of one clip-list node.
	 */
	@SuppressWarnings("unchecked")
	private DefaultMutableTreeNode findClipNode(DefaultMutableTreeNode clipListNode, Clip clip ) {
		Enumeration<?> children = clipListNode.children();
		DefaultMutableTreeNode node = null;
		boolean found = false;
		while (children.hasMoreElements()) {
			node = (DefaultMutableTreeNode) children.nextElement();

			if ((Clip) node.getUserObject() == clip) {
				found = true;
				break;
			}
		}

		if (found) {
			return node;		
		}

		return null;

	}
	
	/**
	 * The clip is found through its owner's node. A clip with no owner, or whose owner is not in
	 * the tree, yields null.
	 */
	private DefaultMutableTreeNode findClipNode(Clip clip) {
		
		if ( clip.clipListOwner != null ) {
			DefaultMutableTreeNode clipListNode = findClipListNode(clip.clipListOwner);
			if ( clipListNode != null ) {
				return findClipNode(clipListNode,clip);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Updating tree node name based on cliplist name.
	 * 
	 * @param clipList
	 */
	public void updateNodeName(ClipList clipList) {
		// nodeChanged only notifies listeners, so the view re-renders the node from its unchanged
		// user object.
		synchronized (this.treeModel) {
			DefaultMutableTreeNode node = findClipListNode(clipList);
			if (node != null) {
				treeModel.nodeChanged(node);
			}
		}
	}

	public void updateNodeName(Clip clip) {
		synchronized (treeModel) {
			DefaultMutableTreeNode node = findClipNode(clip);
			if (node != null) {
				treeModel.nodeChanged(node);
			}
		}
	}

	/**
	 * The new object only gets a fresh UID; no map holds it yet. Until it is passed to add,
	 * getAvailableUID may hand out the same UID again.
	 */
	public VideoEssence createVideoEssence() {
		return new VideoEssence(this.getAvailableUID(VIDEO));
	}

	public AudioEssence createAudioEssence() {
		return new AudioEssence(this.getAvailableUID(AUDIO));
	}

	public Clip createClip() {
		return new Clip(this.getAvailableUID(CLIP));
	}

	/**
	 * The card rename runs first, and the in-memory re-keying follows only if it returned
	 * normally. Any exception is logged and rethrown to the caller.
	 */
	public void changeClipListUid(int oldUid, int newUid) throws Exception {
		// Returning on equal UIDs also guarantees that the UID-changed event has distinct old and
		// new values, so it is never suppressed.
		if (oldUid == newUid)
			return;

		try {
			this.getCard().renameClipList(oldUid, newUid);

			ClipList cliplist = this.cliplists.get(oldUid);
			this.cliplists.remove(oldUid);
			cliplist.setUID(newUid);
			this.cliplists.put(newUid, cliplist);

			pcs.firePropertyChange(PROP_CLIPLIST_UID_CHANGED, oldUid, newUid);
		} catch (Exception e) {
			log.error("changeClipListUid - Exception renaming file from "
					+ oldUid + ".clist to " + newUid + ".clist", e);
			throw e;
		}
	}

	public void commit(HMPObjectInterface attributObject) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Properties newAttributes = attributObject.getNewProperties();

		try {
			// Properties.store writes a header comment with the current date, then the entries,
			// into the in-memory buffer.
			newAttributes.store(out, " Last updated " + new Date());
		} catch (IOException e) {
		}
		// The file name is the UID followed directly by getAttributeFileExtension(), written into
		// getFolder() on the card.
		this.getCard().putFile(attributObject.getFolder(),
				attributObject.getUID() + attributObject.getAttributeFileExtension(),
				new ByteArrayInputStream(out.toByteArray()), null);

		// Disk usage is requested again after each write.
		this.getCard().commandGetDiskUsage();

		if (attributObject instanceof ClipList) {
			// The old value is null, so this event always fires.
			pcs.firePropertyChange(PROP_CLIPLIST_CHANGED, null, true);
		}
	}

	/**
	 * Find all clip associated to a given video essence
	 * 
	 * @param essence
	 * @return
	 */
	public Set<Clip> getReferencedClips(VideoEssence essence) {
		// Matching is by UID, not identity, so a reloaded essence object with the same UID still
		// matches. The key essence is checked only when the fill essence does not match, and the
		// set holds each clip once.
		Set<Clip> referencedClips = new HashSet<Clip>();

		int uid = essence.getUID();

		synchronized (this.clips) {
			for (Clip clip : this.clips.values()) {
				VideoEssence videoEssence = clip.getVideoBody()
						.getFillEssence();

				if (videoEssence != null && videoEssence.getUID() == uid) {
					referencedClips.add(clip);
				} else {
					videoEssence = clip.getVideoBody().getKeyEssence();

					if (videoEssence != null && videoEssence.getUID() == uid) {
						referencedClips.add(clip);
					}
				}
			}
		}
		return referencedClips;
	}

	/**
	 * Find all clip associated to a given audio essence
	 * 
	 * @param essence
	 * @return
	 */
	public Set<Clip> getReferencedClips(AudioEssence essence) {
		Set<Clip> referencedClips = new HashSet<Clip>();

		int uid = essence.getUID();

		synchronized (this.clips) {
			for (Clip clip : this.clips.values()) {
				// Each clip has a single audio body essence, so one UID comparison per clip
				// decides.
				AudioEssence audioEssence = clip.getAudioBodyEssence();

				if (audioEssence != null && audioEssence.getUID() == uid) {
					referencedClips.add(clip);
				}
			}
		}
		return referencedClips;
	}

	/**
	 * Add a video essence to the hashmap and if not present to the table model.
	 * For example via a reload of a single video essence.
	 * 
	 * @param VideoEssence
	 *            essence
	 */
	public void add(VideoEssence essence) {
		// A null essence is ignored.
		if (essence == null)
			return;

		boolean newEssence = false;
		int oldSize = this.videos.size();

		synchronized (this.videos) {
			// HashMap.put returns the previous value, so null means the UID was new. A reload of
			// an existing essence replaces the map entry without adding a second table row.
			newEssence = ((this.videos.put(essence.getUID(), essence)) == null);
		}
		if (newEssence)
			this.videoTable.addRow(essence);

		// Format flags are recomputed from every video essence, not just the added one.
		refreshAvailableFormat();
		
		// When the essence only replaced an entry, both sizes are equal and PropertyChangeSupport
		// fires nothing.
		pcs.firePropertyChange(PROP_VIDEO_ESSENCE_COUNT, oldSize, this.videos.size());
	}

	/**
	 * Add an audio essence in the hashmap and if not present to the table model
	 * 
	 * @param AudioEssence
	 *            essence
	 */
	public void add(AudioEssence essence) {
		if (essence == null)
			return;

		boolean newEssence = false;
		int oldSize = this.audios.size();

		synchronized (this.audios) {
			// Same new-or-replace rule as for video essences; audio essences do not affect format
			// flags.
			newEssence = ((this.audios.put(essence.getUID(), essence)) == null);
		}
		if (newEssence)
			this.audioTable.addRow(essence);
		
		pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT, oldSize, this.audios.size());
	}

	/**
	 * Add a clip, create a tree node
	 * 
	 * @param clip
	 */
	public void add(Clip clip) {
		
		// A null clip is ignored.
		if (clip == null)
			return;

		synchronized (this.clips) {
			// There is no new-or-replace check: the map entry is overwritten and a tree node is
			// appended under the owner on every call. A clip without an owner goes only into the
			// map.
			this.clips.put(clip.getUID(), clip);
			addToTree(clip);			
		}
		
		// The old value is null, so the event fires on every call.
		pcs.firePropertyChange(PROP_CLIP_ADDED,null,clip);
		
	}

	/**
	 * Add a cliplist in the hashmap and if not present to the table model
	 * 
	 * @param ClipList cliplist
	 */
	public void add(ClipList cliplist) {

		if (cliplist == null)
			return;

		boolean newCliplist = false;
		int oldSize = this.cliplists.size();

		synchronized (this.cliplists) {
			// A clip list only gets a table row and a tree node the first time its UID appears.
			newCliplist = ((this.cliplists.put(cliplist.getUID(), cliplist)) == null);
		}
		if (newCliplist) {
			this.cliplistTable.addRow(cliplist);
			addToTree(cliplist);
		}
		
		// Fires on every call; the count event below is skipped when the size did not change.
		pcs.firePropertyChange(PROP_CLIPLIST_ADDED, null, cliplist);
		pcs.firePropertyChange(PROP_CLIP_LIST_COUNT,oldSize,this.cliplists.size());

	}

	/**
	 * Remove the given cliplist is found from it's tree structure
	 * 
	 * @param cliplist
	 */
	private void removeFromTree(ClipList cliplist) {
		// Does nothing when the clip list has no node.
		synchronized (this.treeModel) {
			DefaultMutableTreeNode node = findClipListNode(cliplist);
			if (node != null)
				this.treeModel.removeNodeFromParent(node);
		}
	}

	/**
	 * Remote the given clip if found from it's tree structure
	 * 
	 * @param clip
	 */
	private void removeFromTree(Clip clip) {
		// Does nothing when the clip, or its owner, cannot be found in the tree.
		synchronized (this.treeModel) {
			DefaultMutableTreeNode node = findClipNode(clip);
			if (node != null)
				this.treeModel.removeNodeFromParent(node);
		}
	}

	/**
	 * Based on a clipList UID, insert it in the proper order in the tree
	 * structure
	 * 
	 * @param cliplist - ClipList to b added
	 */
	@SuppressWarnings("unchecked")
	private void addToTree(ClipList cliplist) {
		// Scans the root's children in order and stops at the first with a greater UID. With
		// children 3, 7 and 12, inserting 9 stops at 12 with index 2, placing it between 7 and 12.
		// An equal UID lands after the existing one. Ascending order is kept only if the children
		// were already ascending.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.treeModel
				.getRoot();
		Enumeration<?> children = root.children();

		int insertIndex = 0;
		// Find the proper insertion index in the tree
		int clipListUID = cliplist.getUID();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();

			ClipList cl = (ClipList) node.getUserObject();
			int uid = cl.getUID();

			if (uid > clipListUID) {
				break;
			}
			insertIndex++;
		}

		DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(cliplist);
		this.treeModel.insertNodeInto(newNode, root, insertIndex);
	}

	/**
	 * Add the clip node to its clipListOwner tree node. Clip are always added
	 * at the end of the list
	 * 
	 * @param clip - Clip to add to the tree structure
	 */
	private void addToTree(Clip clip) {
		// A clip with no owner has no place in the tree.
		if (clip.clipListOwner == null)
			return;

		synchronized (this.treeModel) {
			DefaultMutableTreeNode node = findClipListNode(clip.clipListOwner);

			if (node != null) {
				DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(
						clip);
				// An index equal to the child count appends the node as the last child.
				int insertIndex = node.getChildCount();
				this.treeModel.insertNodeInto(newNode, node, insertIndex);
			}
		}
	}

	/**
	 * Reload a single Clip
	 * 
	 * @param int uid
	 */
	public Clip reloadClip(int newUid) throws Exception {

		// The clip with this UID must already be in the map. Its current body, key and audio UIDs
		// decide which essences are loaded again.
		Clip clip = this.clips.get(newUid);

		int videoId = clip.getVideoBody().getBodyUID();
		int videoIdKey = clip.getVideoBody().getBodyKeyUID();
		int audioId = clip.getAudioBodyUID();

		// Load failures add names to corruptedVideoEssences. A null result leaves any existing map
		// entry in place.
		VideoEssence bodyVid = this.getCard().loadVideoEssence(videoId,
				this.corruptedVideoEssences);
		if (bodyVid != null)
			videos.put(videoId, bodyVid);

		// A negative key or audio UID means the clip has none, so nothing is loaded for it.
		if (videoIdKey >= 0) {
			VideoEssence keyVid = this.getCard().loadVideoEssence(videoIdKey,
					this.corruptedVideoEssences);
			if (keyVid != null)
				videos.put(videoIdKey, keyVid);
		}

		if (audioId >= 0) {
			AudioEssence audioEssence = this.getCard().loadAudioEssence(
					audioId, this.corruptedAudioEssences);
			if (audioEssence != null)
				audios.put(audioId, audioEssence);
		}

		// The clip file is reloaded after its essences and replaces the map entry. Neither the
		// tree nor any table is updated here.
		clip = this.getCard().loadClip(newUid);
		clips.put(newUid, clip);

		// The owner becomes the first clip list whose getClips contains the UID; it stays unset
		// when no list does.
		synchronized (this.cliplists) {
			boolean found = false;
			for (ClipList cl : this.cliplists.values()) {
				for (Integer clipId : cl.getClips()) {
					if (clipId == newUid) {
						clip.clipListOwner = cl;
						found = true;
						break;
					}
				}

				if (found)
					break;
			}

		}

		return clip;
	}

	/**
	 * Helper method to reload everything needed when we add a new cliplist
	 * 
	 * @param newUid -  of the cliplist to load
	 */
	public void loadNewCliplist(int newUid) throws Exception {

		// When the clip list cannot be loaded (null), the loops are skipped and add(null) returns
		// at once. Only the disk usage refresh still happens.
		ClipList cl = this.getCard().loadClipList(newUid);

		Integer videoId;
		Integer videoIdKey;
		Integer audioId;
		// Inside this method, videos and audios name these local lists, not the manager's maps.
		List<Clip> tmpClips = new ArrayList<Clip>();
		List<VideoEssence> videos = new ArrayList<VideoEssence>();
		List<AudioEssence> audios = new ArrayList<AudioEssence>();

		boolean errorFound = false;

		if (cl != null) {
			// Following lines reloads all expected object who were impacted by
			// the new cliplist if any
			for (Integer clipId : cl.getClips()) {

				// A clip that loads as null is skipped without marking the clip list as corrupted.
				Clip clip = this.getCard().loadClip(clipId);
				if (clip != null) {

					// The owner is set now so that add(Clip) can later find the owner's tree node.
					clip.clipListOwner = cl;
					tmpClips.add(clip);

					videoId = clip.getVideoBody().getBodyUID();
					videoIdKey = clip.getVideoBody().getBodyKeyUID();
					audioId = clip.getAudioBodyUID();

					// Each missing essence marks the clip. The contains checks keep it listed
					// once: clip 5 missing both body and key essence adds "5.clip" a single time.
					if (videoId >= 0) {

						VideoEssence essence = this.getCard().loadVideoEssence(
								videoId, this.corruptedVideoEssences);
						if (essence != null)
							videos.add(essence);
						else {
							errorFound = true;
							this.corruptedClips.add(clipId + ".clip");
						}
					}

					if (videoIdKey >= 0) {
						VideoEssence essence = this.getCard().loadVideoEssence(
								videoIdKey, this.corruptedVideoEssences);
						if (essence != null)
							videos.add(essence);
						else {
							errorFound = true;
							if (!this.corruptedClips.contains(clipId + ".clip"))
								this.corruptedClips.add(clipId + ".clip");
						}
					}

					if (audioId >= 0) {
						AudioEssence essence = this.getCard().loadAudioEssence(
								audioId, this.corruptedAudioEssences);
						if (essence != null)
							audios.add(essence);
						else {
							errorFound = true;
							if (!this.corruptedClips.contains(clipId + ".clip"))
								this.corruptedClips.add(clipId + ".clip");
						}
					}
				}
			}
		}

		// Loaded essences are registered even when the clip list itself is rejected.
		for (VideoEssence video : videos)
			this.add(video);

		for (AudioEssence audio : audios)
			this.add(audio);

		// One missing essence anywhere rejects the whole clip list and all its clips, recording
		// "N.clist" with N the list's UID.
		if (errorFound)
			this.corruptedClipLists.add(newUid + ".clist");
		else {
			// The clip list is added before its clips, so its tree node exists when add(Clip)
			// looks for the owner.
			this.add(cl);

			for (Clip clip : tmpClips) {
				// Each clip's thumbnail is refreshed before it is registered.
				clip.refreshThumbnail();
				this.add(clip);
			}
		}

		this.getCard().commandGetDiskUsage();
	}

	/**
	 * Wraps the single essence so the list version does all the work.
	 */
	public void deleteAudio(AudioEssence essence) {
		List<AudioEssence> va = new ArrayList<AudioEssence>();
		va.add(essence);
		deleteAudio(va);
	}

	public void deleteAudio(List<AudioEssence> essences) {
		List<VideoEssence> linkedVideoEssences = new ArrayList<VideoEssence>();
		List<String> fileToDelete = new ArrayList<String>();
		int oldSize = this.audios.size();

		for (AudioEssence essence : essences) {
			// Check if the essence is an independent one or a linked one
			if (essence.hasLinkedEssence()) {
				VideoEssence linkedEssence = this.videos.get(essence.getUID());
				if (linkedEssence != null) {
					linkedVideoEssences.add(linkedEssence);
				}
			}

			int essenceUid = essence.getUID();

			// The essence leaves the map first, then every clip using that UID has its audio body
			// cleared.
			this.audios.remove(essenceUid);
			synchronized (this.clips) {
				for (Clip c : this.clips.values())
					if (c.getAudioBodyUID() == essenceUid)
						c.setAudioBodyEssence(null);
			}

			final List<String> extensions = essence.getAllFileExtensionAssociated();
			for (String e : extensions) {
				// Card file names are the UID followed by each extension the essence reports.
				fileToDelete.add(essenceUid + e);
			}

			// A listener exception is caught so the remaining essences in the batch are still
			// deleted.
			try {
				pcs.firePropertyChange(PROP_AUDIO_ESSENCE_REMOVED
						+ essenceUid, false, true);
			} catch (Exception e) {
				log.warn("deleteAudio - Error in listener for AudioRemoved "
						+ essenceUid);
			}
		}

		// The card returns the names it failed to delete. Failures are only logged; the in-memory
		// removal above stands.
		List<String> ret = this.getCard().startThreadedFileDelete(fileToDelete,
				"audio");
		if (ret.size() > 0) {
			log.error("deleteAudio - Problem deleting " + ret.size()
					+ " audio files");
		}

		// Cascade trace: audio 42 linked, so video 42 is deleted. deleteVideo then looks up
		// audios.get(42) for its own linked audio, finds null because it was removed above, and
		// does not recurse back.
		if (linkedVideoEssences.size() > 0)
			deleteVideo(linkedVideoEssences);

		// Clips and clip lists are rewritten to the card after all removals, so their files stop
		// referencing the deleted essences.
		updateAllClipAndClipListReferences();

		// We now need to remove the row within the table model
		final List<Integer> r2r = new ArrayList<Integer>();
		// Row indexes are found now on the calling thread. Column -1 is read as an Integer and
		// compared with each essence UID; essences without a row are skipped.
		int rowCount = this.audioTable.getRowCount();
		for (AudioEssence e : essences) {
			for (int i = 0; i < rowCount; i++) {
				if (((Integer) this.audioTable.getValueAt(i, -1)) == e.getUID()) {
					r2r.add(i);
					break;
				}
			}
		}

		// Rows are removed on the event dispatch thread from the highest index down, so earlier
		// removals do not shift pending ones: [5, 2] sorts to [2, 5], then 5 is removed before 2.
		// The count event follows, using the size captured before deletion.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Collections.sort(r2r);
				for (int i = r2r.size() - 1; i >= 0; i--) {
					Integer rowIndex = r2r.get(i);
					audioTable.removeRow(rowIndex);
				}
				pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT,
						oldSize, audios.size());
			}
		});

		return;
	}

	/**
	 * Wraps the single essence so the list version does all the work.
	 */
	public void deleteVideo(VideoEssence essence) {
		List<VideoEssence> al = new ArrayList<VideoEssence>();
		al.add(essence);
		deleteVideo(al);
	}

	public void deleteVideo(List<VideoEssence> essences) {
		List<AudioEssence> audios = new ArrayList<AudioEssence>();
		List<Clip> clipsPotentiallyWithoutBody = new ArrayList<Clip>();
		List<String> fileToDelete = new ArrayList<String>();

		int oldSize = this.videos.size();

		for (VideoEssence essence : essences) {
			// Check if the essence is an independent one or a linked one
			if (essence.hasLinkedEssence()) {
				// As with audio, a linked audio essence shares this UID and is deleted afterwards.
				AudioEssence linkedEssence = this.audios
						.get(essence.getUID());
				if (linkedEssence != null) {
					audios.add(linkedEssence);
				}
			}

			int essenceUid = essence.getUID();

			// Clip references to the video are not cleared here; the clip scan below decides which
			// clips go.
			this.videos.remove(essenceUid);

			final List<String> extensions = essence.getAllFileExtensionAssociated();
			for (String e : extensions) {
				fileToDelete.add(essenceUid + e);
			}

			try {
				pcs.firePropertyChange(
						PROP_VIDEO_ESSENCE_REMOVED + essenceUid, false, true);
			} catch (Exception e) {
				log.warn("deleteAudio - Error in listener for AudioRemoved "
						+ essenceUid);
			}
		}

		// Clips whose fill essence is gone are deleted as well
		synchronized (this.clips) {
			// Every clip whose getFillEssence returns null at this point is deleted, not only
			// clips that used the essences in this batch.
			for (Clip e : this.clips.values()) {
				VideoEssence body = e.getVideoBody().getFillEssence();
				if (body == null)
					clipsPotentiallyWithoutBody.add(e);
			}
		}

		// The card reports failed deletions; those are only logged.
		List<String> ret = this.getCard().startThreadedFileDelete(fileToDelete,
				"video");
		if (ret.size() > 0)
			log.error("deleteVideo - Problem deleting " + ret.size()
					+ " video files");

		// Order: video files first, then linked audios, then orphaned clips. deleteAudio's own
		// cascade finds these videos already gone from the map.
		if (audios.size() > 0)
			deleteAudio(audios);

		if (clipsPotentiallyWithoutBody.size() > 0)
			deleteClip(clipsPotentiallyWithoutBody);

		// Remaining clips and clip lists are rewritten once the cascades have finished.
		updateAllClipAndClipListReferences();

		// Format flags are rebuilt without the deleted videos.
		refreshAvailableFormat();

		// We now need to remove the row within the table model
		final List<Integer> r2r = new ArrayList<Integer>();
		// Rows are located now and removed later on the event dispatch thread, in descending order
		// as in deleteAudio.
		int rowCount = this.videoTable.getRowCount();
		for (VideoEssence e : essences) {
			for (int i = 0; i < rowCount; i++) {
				if (((Integer) this.videoTable.getValueAt(i, -1)) == e.getUID()) {
					r2r.add(i);
					break;
				}
			}
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Collections.sort(r2r);
				for (int i = r2r.size() - 1; i >= 0; i--) {
					Integer rowIndex = r2r.get(i);
					videoTable.removeRow(rowIndex);
				}
				pcs.firePropertyChange(
						PROP_VIDEO_ESSENCE_COUNT, oldSize, videos.size());
			}
		});

		return;
	}

	/**
	 * Wraps the single clip so the list version does all the work.
	 */
	public void deleteClip(Clip clip) {
		List<Clip> al = new ArrayList<Clip>();
		al.add(clip);
		deleteClip(al);
	}

	public void deleteClip(List<Clip> clips) {
		List<ClipList> clipListsPotentiallyWithoutClips = new ArrayList<ClipList>();
		List<String> fileToDelete = new ArrayList<String>();
		List<ClipList> modifiedClipLists = new ArrayList<ClipList>();

		for (Clip clip : clips) {

			// Clean up all files found to be deleted
			final List<String> extensions = clip.getAllFileExtensionAssociated();
			for (String e : extensions) {
				fileToDelete.add(clip.getUID() + e);
			}

			// The clip leaves the map and the tree before its removal event fires.
			this.clips.remove(clip.getUID());
			removeFromTree(clip);

			try {
				pcs.firePropertyChange(
						PROP_CLIP_REMOVED + clip.getUID(), false, true);
			} catch (Exception e) {
				log.warn("deleteClip - Error in listener for AudioRemoved "
						+ clip.getUID());
			}

			// Removed this clip from every cliplists it may be a part of
			for (ClipList cl : this.cliplists.values()) {
				for (Integer clipId : cl.getClips()) {
					if (clipId == clip.getUID()) {
						cl.removeClip(clip);
						modifiedClipLists.add(cl);
						break;
					}
				}
			}
		}

		// Clip files are deleted with a null second argument, whereas essences pass "audio" or
		// "video".
		List<String> ret = this.getCard().startThreadedFileDelete(fileToDelete,
				null);
		if (ret.size() > 0) {
			log.error("deleteClip - Problem deleting " + ret.size()
					+ " clip files");
		}

		// Clip lists left with no clips are deleted. Their getClips is empty, so deleteClipList
		// finds no further clips to delete and the cascade stops.
		for (ClipList cl : modifiedClipLists) {
			if (cl.getClips().size() == 0)
				clipListsPotentiallyWithoutClips.add(cl);
		}

		if (clipListsPotentiallyWithoutClips.size() > 0)
			deleteClipList(clipListsPotentiallyWithoutClips);

		return;
	}

	/**
	 * Wraps the single clip list so the list version does all the work.
	 */
	public void deleteClipList(ClipList cliplist) {
		List<ClipList> al = new ArrayList<ClipList>();
		al.add(cliplist);
		deleteClipList(al);
	}

	public void deleteClipList(List<ClipList> cliplists) {
		List<String> fileToDelete = new ArrayList<String>();
		List<Clip> clipsPotentiallyWithoutCliplist = new ArrayList<Clip>();
		int oldSize = this.cliplists.size();

		for (ClipList cliplist : cliplists) {
			final List<String> extensions = cliplist.getAllFileExtensionAssociated();
			for (String e : extensions) {
				// Each extension the clip list reports adds one file name, formed as the UID
				// followed by the extension.
				fileToDelete.add(cliplist.getUID() + e);

				this.cliplists.remove(cliplist.getUID());
				removeFromTree(cliplist);

				// The removal event name ends with the clip list's UID, like the other removal
				// events.
				pcs.firePropertyChange(
						PROP_CLIPLIST_REMOVED + cliplist.getUID(), false, true);

				// Collect the clips of this cliplist so they get deleted too
				List<Integer> clipsId = cliplist.getClips();
				// Clips still in the map are collected for deletion. The clip list has already
				// left the map, so deleteClip's scan of clip lists never revisits it.
				for (Integer clipId : clipsId) {
					Clip c = this.clips.get(clipId);
					if (c != null) {
						clipsPotentiallyWithoutCliplist.add(c);
					}
				}
			}
		}

		List<String> ret = this.getCard().startThreadedFileDelete(fileToDelete,
				null);
		if (ret.size() > 0)
			log.error("deleteClipList - Problem deleting " + ret.size()
					+ " clip list files");

		// Clip files go after the clip-list files. Only clips that were still registered are
		// passed on.
		if (clipsPotentiallyWithoutCliplist.size() > 0)
			deleteClip(clipsPotentiallyWithoutCliplist);

		final List<Integer> r2r = new ArrayList<Integer>();
		// Table rows are matched by the value in column -1, as in the essence deletions.
		int rowCount = this.cliplistTable.getRowCount();
		for (ClipList cl : cliplists) {
			for (int i = 0; i < rowCount; i++) {
				if ((Integer) this.cliplistTable.getValueAt(i, -1) == cl
						.getUID()) {
					r2r.add(i);
					break;
				}
			}
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				Collections.sort(r2r);
				for (int i = r2r.size() - 1; i >= 0; i--) {
					Integer rowIndex = r2r.get(i);
					cliplistTable.removeRow(rowIndex);
				}

				// DataManager.this is needed because the parameter named cliplists hides the
				// field; without it the size would be the parameter's.
				pcs.firePropertyChange(PROP_CLIP_LIST_COUNT, oldSize, DataManager.this.cliplists.size());
			}
		});
	}

	/**
	 * This method is to be used when a clip or clip lists has been modified and
	 * it's content referencing audio video essence has then been maybe changed
	 * and need to rebuild clip and clip list file. Ideally should be updated to
	 * have a clipList/clip referencing any changed audio video essence
	 */
	private void updateAllClipAndClipListReferences() {
		// Commits every clip, then every clip list. The first exception stops all remaining
		// commits and is only logged.
		try {
			synchronized (this.clips) {
				for (Clip c : this.clips.values())
					c.commit();
			}

			synchronized (this.cliplists) {
				for (ClipList c : this.cliplists.values())
					c.commit();
			}

		} catch (Exception e) {
			log.error("updateAllClipAndClipListReferences -", e);
		}
	}

	/**
	 * Clears all six flags, then sets one per video format index below the array length: format 3
	 * sets formats_available[3], while format 7 is ignored.
	 */
	private void refreshAvailableFormat() {
		for (int i = 0; i < this.formats_available.length;++i){
			this.formats_available[i] = false;
		}
		synchronized (this.videos) {
			for (VideoEssence vide : this.videos.values()) {
				if (vide.getFormat().getCardOutputFormat() < this.formats_available.length)
					this.formats_available[vide.getFormat().getCardOutputFormat()] = true;
			}
		}
	}

	/**
	 * Combines the UIDs in use for the type with every resume UID of any kind into one snapshot
	 * set. Twenty random guesses come first; then a scan from 1 up returns the smallest free UID.
	 * Nothing is reserved, so two calls before an add can return the same value. When all of 1 to
	 * 9999 are taken, a RuntimeException is thrown.
	 */
	public int getAvailableUID(int type) {
		Set<Integer> allNumbers = new HashSet<Integer>();
		int cpt = 20;
		
		allNumbers.addAll(this.getUIDsInUse(type));
		allNumbers.addAll(this.getCurrentResumeIDList());
		
		while (cpt-- > 0) {
			// nextInt(MAX_UID) yields 0 to 9998; the increment below shifts this to 1 to 9999, so
			// 0 is never chosen.
			int testNumber = RANDOM.nextInt(MAX_UID);
			testNumber++;
			
			if (!allNumbers.contains(new Integer(testNumber))) {
				return testNumber;
			}
		}
		
		// The scan from 1 to MAX_UID finds any UID the random guesses missed.
		cpt=1;
		while ( cpt <= MAX_UID) {
			if ( !allNumbers.contains( new Integer(cpt) ) ) {
				return cpt;
			}
			cpt++;
		}
		
		throw new RuntimeException("No more " + type + " UIDs available");		
	}
	
	/**
	 * Tests membership only, against the same union as getAvailableUID; the value is not checked
	 * against the 1 to 9999 range.
	 */
	public boolean isIDAvailable(int type, int id) {
		
		Set<Integer> allNumbers = new HashSet<Integer>();
		
		allNumbers.addAll(this.getUIDsInUse(type));
		allNumbers.addAll(this.getCurrentResumeIDList());
		
		return !allNumbers.contains(new Integer(id));		
		
	}
	
	/**
	 * Returns the maps' live key views. Callers copy them with addAll before use.
	 */
	private Set<Integer> getUIDsInUse(int type) {
		switch (type) {
		case AUDIO:
			return this.audios.keySet();
		case VIDEO:
			return this.videos.keySet();
		case CLIP:
			return this.clips.keySet();
		case CLIPLIST:
		default:
			return this.cliplists.keySet();
		}
	}

	/**
	 * 
	 * Load unavailable ID from all resume recorder files
	 * 
	 */
	private void reloadResumeID() {
		
		// Reloads at most once per second. With a last load at 5000 ms, a call at 5800 gives 4800,
		// not above 5000, so it is skipped; a call at 6001 gives 5001 and reloads.
		synchronized( currentResumeIDList ) {
			
			final long now = System.currentTimeMillis();
			
			if ( now - 1000 > lastUnavailableIDLoad ) {
				
				List<Integer> audioIDList = new ArrayList<Integer>();
				List<Integer> videoIDList = new ArrayList<Integer>();
				List<Integer> otherIDList = new ArrayList<Integer>();
				
				try {
					
					// Resume files are read from the configuration directory.
					File configDirectory = new File(HMPUtility.getConfigPath());

					final String ipAddress = ConnectionManager.getInstance().getCurrentIP();

					// Only accept the resume files of the current connection
					final String acceptedExtension = ipAddress + ".resume";

					// listFiles returns null when the directory cannot be listed. The loop then
					// throws, the outer catch absorbs it, and the lists keep whatever was read.
					File[] files = configDirectory.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File current, String name) {
							return name.endsWith(acceptedExtension);
						}
					});
					
					for (File file : files) {
						FileInputStream fis = null;
						try {
							Properties prop = new Properties();
							fis = new FileInputStream(file);

							prop.load(fis);
							
							for ( Object o : prop.keySet() ) {
								
								try {
									String key = o.toString();
									// Every value is parsed as an int, and unparsable values are
									// skipped. A key starting with "audio" or "video" chooses that
									// list; any other key goes to the rest.
									int resumeID = Integer.parseInt( prop.getProperty(key) );
									
									if ( key.startsWith("audio") ) {
										audioIDList.add(resumeID);
									} else if ( key.startsWith("video") ) {
										videoIDList.add(resumeID);
									} else {
										otherIDList.add(resumeID);
									}
									
								} catch ( Exception ex ) {
									// failed to read a value.. disgard
								}
								
							} 
														
						} catch ( Exception ex ) {
							// faild to read
						} finally {
							// The stream is closed whether loading the file succeeded or not.
							if ( fis != null ) {
								try {
									fis.close();
								} catch ( Exception ex ) {
									// should never happen
								}
							}
						}
					}
					
								
				} catch ( Exception ex ) {
					// faild to read
				}
				
				
				// The combined list holds audio UIDs, then video UIDs, then the others.
				List<Integer> allResumeID = new ArrayList<Integer>();
				allResumeID.addAll(audioIDList);
				allResumeID.addAll(videoIDList);
				allResumeID.addAll(otherIDList);
				
				if ( log.isDebugEnabled() ) {
					
					StringBuilder builder = new StringBuilder();
					builder.append("Unavailable UID from resume files : [");
					
					for ( Integer p : allResumeID ) {
						builder.append(p);
						builder.append(',');
					}
					builder.append(']');
					
					log.debug( builder.toString() );
				}
				
								
				// The fields receive new lists and the timestamp moves forward even after read
				// failures, so the next attempt waits another second.
				this.currentResumeAudioID = audioIDList;
				this.currentResumeVideoID = videoIDList;
				this.currentResumeIDList = allResumeID;
				this.lastUnavailableIDLoad = now;
				
				
			}
			
		}
				
	}
	
	/**
	 * Returns a modifiable list of all audio/video essence currently RECORDING
	 * and unavailable because of that
	 * 
	 */
	public List<Integer> getCurrentResumeIDList() {
		// May trigger a reload before returning, so the returned list object can differ from one
		// call to the next.
		this.reloadResumeID();
		return this.currentResumeIDList;
	}

	
	/**
	 * Return a list of currently recording Audio UID
	 */	
	public List<Integer> getCurrentResumeAudioID() {
		this.reloadResumeID();		
		return this.currentResumeAudioID;
	}

	/**
	 * Return a list of currently recording Video UID to ignore
	 */
	public List<Integer> getCurrentResumeVideoID() {
		this.reloadResumeID();		
		return this.currentResumeVideoID;
	}
	
	/**
	 * Load everything from the card. CLips, ClipLists, Audio, Video, Thumbs, etc...
	 * 
	 * 
	 */
	private void loadAll() {
		
		// Read once, so the per-clip debug logging below skips the check inside the loop.
		final boolean isDebugEnabled = log.isDebugEnabled();
		
		// Errors are reset so hasConnectionErrors later reflects only this load.
		this.card.resetConnectionErrors();

		final List<Clip> clips = new ArrayList<Clip>();
		final List<ClipList> clipLists = new ArrayList<ClipList>();
		final Map<Integer, ImageCache.SmartImage> thumbnails = new HashMap<Integer, ImageCache.SmartImage>();

		final List<String> tmpCorruptedClips = new ArrayList<String>();
		final List<String> tmpCorruptedClipLists = new ArrayList<String>();

		long startTime = System.currentTimeMillis(), endTime;
		// True to false signals that loading has started.
		pcs.firePropertyChange(PROP_ALL_DATA_LOADED, true, false);

		// The audio and video threads fill the manager's maps directly. The clip, clip-list and
		// thumbnail threads fill the local collections, which are linked afterwards.
		final Thread AudioLoadThread = new Thread(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PROP_AUDIO_ESSENCES_LOADING, false, true);
				loadAllAudioEssences();
				pcs.firePropertyChange(PROP_AUDIO_ESSENCES_LOADED, false, true);
			}
		}, "LoadAllAudioEssence Master Thread");

		final Thread VideoLoadThread = new Thread(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PROP_VIDEO_ESSENCES_LOADING, false, true);
				loadAllVideoEssences();
				pcs.firePropertyChange(PROP_VIDEO_ESSENCES_LOADED, false, true);
			}
		}, "LoadAllVideoEssence Master Thread");

		final Thread ClipLoadThread = new Thread(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PROP_CLIPS_LOADING, false, true);
				// The clip map is emptied when the clip thread starts; it is refilled below only
				// after a load without connection errors.
				synchronized (DataManager.this.clips) {
					DataManager.this.clips.clear();
				}
				clips.addAll(getCard().loadAllClips(tmpCorruptedClips));
				pcs.firePropertyChange(PROP_CLIPS_LOADED, false, true);
			}
		}, "LoadAllClip Master Thread");

		final Thread ClipListLoadThread = new Thread(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PROP_CLIPLISTS_LOADING, false, true);
				// The clip-list map is emptied in the same way at the start of its thread.
				synchronized (cliplists) {
					cliplists.clear();
				}
				clipLists.addAll(getCard().loadAllClipLists(tmpCorruptedClipLists));
				pcs.firePropertyChange(PROP_CLIPLISTS_LOADED, false, true);
			}
		}, "LoadAllClipList Master Thread");

		final Thread ThumbnailLoadThread = new Thread(new Runnable() {
			public void run() {
				pcs.firePropertyChange(PROP_THUMBNAIL_LOADING, false, true);
				synchronized (thumbnails) {
					thumbnails.clear();
				}
				thumbnails.putAll(getCard().loadAllThumbnails());
				pcs.firePropertyChange(PROP_THUMBNAIL_LOADED, false, true);
			}
		}, "LoadThumbnails Master Thread");

		// All five threads start before any join, so the card loads run concurrently. The joins
		// then wait in a fixed order; an interrupted join is only logged, and loadAll carries on.
		AudioLoadThread.start();
		VideoLoadThread.start();
		ClipLoadThread.start();
		ClipListLoadThread.start();
		ThumbnailLoadThread.start();

		try {
			AudioLoadThread.join();
		} catch (InterruptedException e) {
			log.error("Error Loading Audio", e);
		}
		try {
			VideoLoadThread.join();
		} catch (InterruptedException e) {
			log.error("Error Loading Video", e);
		}
		try {
			ClipLoadThread.join();
		} catch (InterruptedException e) {
			log.error("Error Loading Clips", e);
		}
		try {
			ClipListLoadThread.join();
		} catch (InterruptedException e) {
			log.error("Error Loading Clip List", e);
		}
		try {
			ThumbnailLoadThread.join();
		} catch (InterruptedException e) {
			log.error("Error Loading Thumbnails", e);
		}

		endTime = System.currentTimeMillis();
		log.debug("loadAll - loaded everything in " + (endTime - startTime)
				+ " ms");

		// We have loaded everything it's time to reference all needed object
		// together, video, thumb, clip,cliplist
		startTime = endTime;

		// Linking runs only after an error-free load. Otherwise the clip and clip-list maps stay
		// empty from their threads' clears, while the essence maps keep what their threads stored.
		if (!this.card.hasConnectionErrors()) {

			// Assign each thumbnail to their video parent

			for (Integer key : thumbnails.keySet()) {
				// Thumbnails are keyed by video UID; a thumbnail whose video was not loaded is
				// dropped.
				VideoEssence essence = videos.get(key);
				if (essence != null) {
					essence.setThumbnail(thumbnails.get(key));
				}

			}

			// Validate and sort which corrupt clip are present

			List<Clip> validClips = validateClips(clips);

			// validateClips has just reset corruptedClips with its own findings; the names the
			// card could not parse are appended after them.
			this.corruptedClips.addAll(tmpCorruptedClips);

			// Add every clip into data base
			synchronized (this.clips) {
				// The clip map must be filled before validateClipLists, which looks clips up in
				// it.
				this.clips.clear();
				for (Clip c : validClips) {
					if (c.getUID() == TEMP_CLIP_ID)
						continue;

					this.clips.put(c.getUID(), c);
					// Each clip's thumbnail is refreshed once its video essences are linked.
					c.refreshThumbnail();
				}
			}

			List<ClipList> validClipLists = this.validateClipLists(clipLists);

			this.corruptedClipLists.addAll(tmpCorruptedClipLists);

			// Add every cliplist into data base
			synchronized (this.cliplists) {
				this.cliplists.clear();
				for (ClipList cl : validClipLists) {
					if (cl.getUID() == TEMP_CLIP_ID)
						continue;

					this.cliplists.put(cl.getUID(), cl);

					for (Integer id : cl.getClips()) {
						if (isDebugEnabled)
							log.debug("Clip" + id + " owner = " + cl.getUID());
						// validateClipLists kept only lists whose clips are all in the map, so
						// this lookup finds an entry for every id.
						this.clips.get(id).clipListOwner = cl;
					}
				}
			}

			endTime = System.currentTimeMillis();
			log.debug("loadAll - Finished build clips association in "
					+ (endTime - startTime) + " ms");

			// Do whatever is needed to handle version upgrades
			this.handleVersionUpgrade();

			// Refresh which format are currently available
			this.refreshAvailableFormat();
			
			// We are in record mode we cannot display and try to fix corrupted assets
			if ( this.getCard().getCardMode() == Card.MODE_RECORD ) {
				
				// In record mode the corruption lists are emptied after the check, so no
				// corruption is reported from this load.
				if ( this.corruptedAudioEssences.size() > 0 || this.corruptedVideoEssences.size() > 0 || 
					 this.corruptedClips.size() > 0 || this.corruptedClipLists.size() > 0    ) {
					log.info("Detected corrupted clips but the card is in record mode and the corruption may be just files beeing recorded. Corrupted won't be shown in the list. Go to Playback mode and refresh to detect corrupted clips.");
				}
				
				this.corruptedAudioEssences.clear();
				this.corruptedVideoEssences.clear();
				this.corruptedClips.clear();
				this.corruptedClipLists.clear();
			}
			
		} else {
			log.error("Connection errors while loading all, invalidate the refresh");
		}

		// An old value of -1 never equals a size, so these count events always fire.
		pcs.firePropertyChange(PROP_AUDIO_ESSENCE_COUNT, -1, this.audios.size());
		pcs.firePropertyChange(PROP_VIDEO_ESSENCE_COUNT, -1, this.videos.size());
		pcs.firePropertyChange(PROP_CLIP_LIST_COUNT, -1, this.cliplists.size());	

		// False to true signals that loading has ended, whether or not it succeeded.
		pcs.firePropertyChange(PROP_ALL_DATA_LOADED, false, true); 

		return;
	}

	/**
	 * Some better functions like online conversion should be done, but right
	 * now we just validate if there is a missing clipList owner, if so create
	 * it.
	 */
	private void handleVersionUpgrade() {
		// Runs after owners were assigned, so only clips that no valid clip list claims get a new
		// single-clip list.
		List<Clip> noOwnerClips = new ArrayList<Clip>();

		synchronized (this.clips) {
			for (Clip clip : this.clips.values()) {
				if (clip.clipListOwner == null) {
					log.warn("Clip" + clip.getUID() + " NO OWNER");
					noOwnerClips.add(clip);
				}
			}
		}

		if (noOwnerClips.size() > 0) {

			log.info("handleVersionUpgrade - There is "
					+ noOwnerClips.size()
					+ " lonely clips, creating clip lists");

			pcs.firePropertyChange(PROP_CONVERT_CLIPS_STARTED, false, true);

			long startTime = System.currentTimeMillis();
			for (Clip clip : noOwnerClips) {
				// We create cliplists
				ClipList cl = new ClipList();

				cl.addClip(clip);

				// Clips 0 and 1 give their own UID to the new list. Other clips get a fresh UID;
				// each new list is put in the map before the next iteration, so the next call sees
				// that UID in use.
				if (clip.getUID() == 0 || clip.getUID() == 1)
					cl.setUID(clip.getUID());
				else {
					// !! MIGHT BE AN ISSUE !!
					cl.setUID(this.getAvailableUID(CLIPLIST));
				}

				cl.setName(clip.getName());

				// An old body loop of 0 gives a loop count of 0 and rewrites the clip, except for
				// clips 0 and 1. Any other value gives a loop count of 1.
				if (clip.getOldBodyLoop() == 0) {
					cl.setLoopCount(0);
					if (clip.getUID() != 0 && clip.getUID() != 1) {
						try {
							clip.commit();
						} catch (Exception e) {
							log.error(
									"handleVersionUpgrade - Error committing clip "
											+ clip.getUID(), e);
						}
					}
				} else {
					cl.setLoopCount(1);
				}

				// A negative end behavior leaves the list's default unchanged.
				int end = clip.getEndClipBehavior();
				if (end >= 0)
					cl.setEndBehavior(end);

				// New lists go into the map and to the card but not into the tree or tables.
				// doFullRefresh's updateTables adds them there.
				this.cliplists.put(cl.getUID(), cl);
				// We have to update the cliplist file on the card aswell
				try {
					cl.commit();
				} catch (Exception e) {
					log.error(
							"handleVersionUpgrade - Error committing clip list "
									+ cl.getUID(), e);
				}
			}

			long endTime = System.currentTimeMillis();
			log.debug("handleVersionUpgrade - Built all clip list in "
					+ (endTime - startTime) + " ms");
			log.info("handleVersionUpgrade - Completed clip list creation");

			pcs.firePropertyChange(PROP_CONVERT_CLIPS_COMPLETED, false,
					true);
		}
	}
	
	private void loadAllVideoEssences() {
		// Runs on a loader thread. The map and the corrupted list are each replaced while holding
		// their own lock.
		ArrayList<String> tmpCorrupted = new ArrayList<String>();
		List<VideoEssence> list = this.getCard().loadAllVideoEssences(
				tmpCorrupted);

		synchronized (this.videos) {
			this.videos.clear();
			for (VideoEssence ve : list) {
				this.videos.put(ve.getUID(), ve);
			}
		}

		synchronized (this.corruptedVideoEssences) {
			this.corruptedVideoEssences.clear();
			this.corruptedVideoEssences.addAll(tmpCorrupted);
		}
	}

	private void loadAllAudioEssences() {
		// Mirrors loadAllVideoEssences for audio, on its own loader thread.
		ArrayList<String> tmpCorrupted = new ArrayList<String>();
		List<AudioEssence> list = this.getCard().loadAllAudioEssences(
				tmpCorrupted);
		synchronized (this.audios) {
			this.audios.clear();
			for (AudioEssence ae : list) {
				this.audios.put(ae.getUID(), ae);
			}
		}
		synchronized (this.corruptedAudioEssences) {
			this.corruptedAudioEssences.clear();
			this.corruptedAudioEssences.addAll(tmpCorrupted);
		}
	}

	/**
	 * We validate if all clip has body(audio/video) available; clips with
	 * missing assets are marked as corrupted and left out.
	 * 
	 * @param clips
	 *            List to be validated
	 * @return validated list
	 */
	private List<Clip> validateClips(List<Clip> clips) {
		// The essence maps must already be filled. Clip 10000 is dropped silently, without being
		// listed as corrupted.
		List<Clip> cleanedList = new ArrayList<Clip>();

		this.corruptedClips.clear();

		for (Clip clip : clips) {

			// Don't add the lame preview clip to the list
			if (clip.getUID() == TEMP_CLIP_ID) {
				continue;
			}

			ClipVideoElement body = clip.getVideoBody();
			int bId = body.getBodyUID();
			int bIdKey = body.getBodyKeyUID();
			int aId = clip.getAudioBodyUID();

			// The body UID must be non-negative and loaded. A key or audio UID is optional when
			// negative but must be loaded when set. Body 5 loaded, key -1, audio 8 missing: the
			// clip is rejected.
			if (bId >= 0 && videos.get(bId) != null && (bIdKey < 0 || videos.get(bIdKey) != null)
					&& (aId < 0 || audios.get(aId) != null) ) {
				// Every asset has been found
				cleanedList.add(clip);
			} else {
				this.corruptedClips.add(clip.getUID() + ".clip");
			}
		}

		return cleanedList;
	}

	/**
	 * We validate if all clip list's clip are available; clip lists with
	 * missing clips are marked as corrupted and left out.
	 * 
	 * @param cliplists
	 *            List to be validated
	 * @return validated list
	 */
	private List<ClipList> validateClipLists(List<ClipList> cliplists) {
		// Relies on the clip map already holding the validated clips.
		List<ClipList> cleanedList = new ArrayList<ClipList>();

		boolean allClipsFound;

		this.corruptedClipLists.clear();

		for (ClipList cl : cliplists) {

			// Don't add the lame preview clip to the list
			if (cl.getUID() == TEMP_CLIP_ID) {
				continue;
			}

			allClipsFound = true;
			// The first missing clip marks the list once and ends its check.
			for (Integer cId : cl.getClips()) {
				if (this.clips.get(cId) == null) {
					this.corruptedClipLists.add(cl.getUID() + ".clist");
					allClipsFound = false;
					break;
				}
			}
			if (allClipsFound)
				cleanedList.add(cl);
		}
		return cleanedList;
	}

	/**
	 * Returns the biggest file size in bytes found among MJ2 size on the card
	 */
	public long getBiggestFileSize() {
		// Returns 0 when there are no video essences; only the MJ2 sizes are compared.
		long biggestFileSize = 0;

		Iterator<VideoEssence> ite = this.videos.values().iterator();
		while (ite.hasNext()) {
			VideoEssence vid = ite.next();
			if (vid.getMJ2FileSize() > biggestFileSize)
				biggestFileSize = vid.getMJ2FileSize();
		}
		return biggestFileSize;
	}

	/**
	 * Use with names like PROP_CLIP_REMOVED plus a UID to follow a single object.
	 */
	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(property, listener);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

}
