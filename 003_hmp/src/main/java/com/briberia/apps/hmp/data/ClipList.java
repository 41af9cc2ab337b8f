/*
 * Models an ordered list of clip UIDs that is also a tree-table model, and is read either from a
 * properties map or from a whole zip archive. The zip constructor reads every entry first and only
 * then links each clip to its essences, so entry order in the archive does not matter. Most other
 * methods turn the stored UIDs into live objects through the DataManager singleton on each call.
 * Every setter marks the list dirty and fires a property change, and commit() writes the list
 * through the DataManager only while dirty.
 */
package com.briberia.apps.hmp.data;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

/**
 * <p>Title: ClipList</p>
 * <p>Description:
 *  This class is used to handle lists of clips.
 *
 * </p>
 */

public class ClipList extends DefaultTreeTableModel
implements HMPObjectInterface , ClipListProperty{

	/**
	 * Shared fallback image, used when the list has no first clip to draw from.
	 */
	static final ImageCache.SmartImage nopreviewThumb = ImageManager.nopreviewThumb;

	private static final String fileExtension = ".clist";
	private static final List<String> fileExtensionAssociated = new ArrayList<String>();

	static {
		// Only the attribute extension is registered, since a clip list has no media file of its
		// own.
		fileExtensionAssociated.add(fileExtension);
	}

	/**
	 * Values for endBehavior, written as-is to END_CLIP_BEHAVIOR and read back from it.
	 */
	public static final int END_BEHAVIOR_BLACK = 0;
	public static final int END_BEHAVIOR_HOLD_LAST_FRAME = 1;
	public static final int END_BEHAVIOR_CUE_FIRST_FRAME = 2;

	public static final int END_BEHAVIOR_DEFAULT = END_BEHAVIOR_HOLD_LAST_FRAME;


	private String name="DefaultClipListName";
	private int autoPlay=0;
	private int loopcnt=0;
	private int uid=-1;
	private AudioEssence audio;
	private long lastModified=0;
	/**
	 * Clip UIDs in playback order; position 0 is the first clip, which also decides the list's
	 * format and thumbnail.
	 */
	private Vector<Integer> clips=new Vector<Integer>();
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private int endBehavior=END_BEHAVIOR_DEFAULT;
	/**
	 * These three vectors and zipfile are filled only by the zip constructor and stay null after
	 * the other constructors.
	 */
	private Vector<VideoEssence> zipVideoEssences ;
	private Vector<AudioEssence> zipAudioEssences ;
	private Vector<Clip> zipClips ;
	private Zip64File zipfile = null;

	private boolean dirty = false;

	/**
	 * default constructor
	 */
	public ClipList(){
		audio=null;
	}

	/**
	 * Constructor
	 * @param properties
	 * @param uid
	 */
	public ClipList(Properties properties, int uid) {
		
		this.setUID(uid);
		
		audio=null;
		loadParameters(properties);
		zipfile = null;
	}
	



	public ClipList(Zip64File hmpFile) throws IOException {

		this.zipfile = hmpFile;
		zipVideoEssences = new Vector<VideoEssence>();
		zipAudioEssences = new Vector<AudioEssence>();
		zipClips = new Vector<Clip>();

		System.out.println("total number of files: "+zipfile.getFileEntries());
		// A new Properties object is made for each entry so keys from one file never leak into the
		// next.
		Iterator<?> i = zipfile.getListFileEntries().iterator();
		Map<Integer, VideoEssence> tmp_zipVideoEssences = new HashMap<Integer, VideoEssence>();
		Map<Integer, AudioEssence> audioEssenceMap = new HashMap<Integer, AudioEssence>();

		
		while(i.hasNext()) {
    		Properties prop = new Properties();
			FileEntry fe = (FileEntry)i.next();
			// The .clist entry configures this object itself, and an IOException here is rethrown
			// so a list is never built without its own settings.
			if(fe.getName().endsWith(fileExtension)) { //.clist
				try {
					prop.load(zipfile.openEntryInputStream(fe.getName()));
					loadParameters(prop);
					// The UID comes from the entry's base name, e.g. "video/12.vat" gives
					// "12.vat", then "12"; a non-numeric name throws NumberFormatException.
					String[] tmp = fe.getName().split("/");
					String finalName = tmp[tmp.length-1];
					String filename = finalName.substring(0, finalName.lastIndexOf('.'));
					setUID(Integer.valueOf(filename));
				} catch (IOException e1) {
					throw e1; // should stop reading if you can't get the main clip list
				}

		
			}else if(fe.getName().endsWith(".clip")) //.clip
					{
				prop.load(zipfile.openEntryInputStream(fe.getName()));
				String[] tmp = fe.getName().split("/");
				String finalName = tmp[tmp.length-1];
				String filename = finalName.substring(0, finalName.lastIndexOf('.'));

				Integer uid = Integer.valueOf(filename);
				Clip newClip = new Clip(prop, uid);
				zipClips.add(newClip);

			}else if(fe.getName().endsWith(".vat")) //.vat
					{
				prop.load(zipfile.openEntryInputStream(fe.getName()));
				String[] tmp = fe.getName().split("/");
				String finalName = tmp[tmp.length-1];
				String filename = finalName.substring(0, finalName.lastIndexOf('.'));

				Integer uid = Integer.valueOf(filename);
				VideoEssence newVideoEssence = new VideoEssence(prop, uid);
				try {
					// The thumbnail is looked up as "video/<uid>.jpg"; any failure just leaves the
					// essence's own default thumbnail.
					EntryInputStream eis = zipfile.openEntryInputStream("video/" + newVideoEssence.getUID() + ".jpg"  );
					if(eis != null){
						newVideoEssence.setThumbnail( ImageCache.readImageFromInputStream(eis,"zip:/video/" + newVideoEssence.getUID() + ".jpg" ) );

					}
				} catch (Exception e) {
					//thumnail not found
				}

				// The map feeds the linking pass below, while the vector keeps every essence for
				// getZipVideoEssences().
				tmp_zipVideoEssences.put (newVideoEssence.getUID(), newVideoEssence);
				zipVideoEssences.add(newVideoEssence);

			}else if(fe.getName().endsWith(".aat")) //.aat
					{
				prop.load(zipfile.openEntryInputStream(fe.getName()));
				String[] tmp = fe.getName().split("/");
				String finalName = tmp[tmp.length-1];
				String filename = finalName.substring(0, finalName.lastIndexOf('.'));

				Integer uid = Integer.valueOf(filename);
				AudioEssence newAudioEssence = new AudioEssence(prop, uid);

				audioEssenceMap.put( newAudioEssence.getUID(), newAudioEssence );
				zipAudioEssences.add(newAudioEssence);

			}
		}


		//composite tree:
		Iterator<Clip> ci = zipClips.iterator ();
		// Linking runs only after all entries are read, because a .clip entry may come before the
		// .vat or .aat it refers to; essences missing from the archive are skipped.
		while (ci.hasNext ()) {
			Clip clip = ci.next();
			if(clip == null) continue;
			Integer vey = clip.getVideoBody().getBodyUID();
			Integer vkey = clip.getVideoBody().getBodyKeyUID();
		
			VideoEssence videoUseType =  tmp_zipVideoEssences.get(vey);
			VideoEssence videoKeyType =  tmp_zipVideoEssences.get(vkey);
			
			AudioEssence audioUseType = audioEssenceMap.get( clip.getAudioBodyUID() ) ;
			if (videoUseType != null){
				clip.getVideoBody().setBodyUID( vey );
				clip.setZipVideoBodyEssence (videoUseType);
				clip.setThumbnail(videoUseType.getThumbnail());
			}
			if (videoKeyType != null){
				clip.getVideoBody().setBodyKeyUID( vkey );
			}
			
			if(audioUseType != null){
				clip.setAudioBodyEssence( audioUseType.getUID());
			}
		}
	}
	
	/**
	 * Only the bare attribute file name is listed, matching getFolder() returning null.
	 */
	public Vector<String> getFileList(){
		Vector<String> v = new Vector<String>();
		v.add(uid+fileExtension);
		return v;
	}
	



	/**
	 * @return the last modification date
	 */
	public long getLastModified(){
		return lastModified;
	}
	

	/**
	 * Load the parameters of this clip list from the given config
	 * @param prop
	 */
	public synchronized void loadParameters(Properties prop) {

		name = prop.getProperty("NAME");
		// DATE is kept as stored, in seconds, which is the unit getNewProperties() writes.
		lastModified = Long.parseLong( prop.getProperty("DATE", "0" ));
		endBehavior = Integer.parseInt(prop.getProperty("END_CLIP_BEHAVIOR", String.valueOf(END_BEHAVIOR_DEFAULT) ) );
		loopcnt = Integer.valueOf(prop.getProperty("LOOP_COUNT","1"));
		autoPlay= Integer.valueOf(prop.getProperty("AUTO_PLAY","0"));

		// Reads CLIP1, CLIP2, ... and stops at the first missing key, so CLIP1=4, CLIP2=8, CLIP4=9
		// yields [4, 8]; UIDs are appended to the existing vector, not swapped in.
		for(int i = 1; i < 10000; i++){
			String s = prop.getProperty("CLIP"+i);
			if(s == null) break;
			int clipUID = Integer.parseInt( s );
			clips.add(clipUID);
		}

	}

	/**
	 * Writes this clip list data to the configuration.
	 */
	public synchronized void commit()
	throws Exception
	{
		// If dm.commit throws, dirty stays true, so a later commit retries.
		if(dirty){
			DataManager dm=DataManager.getInstance();
			dm.commit(this);
			dirty=false;

		}
	}


	public ImageIcon generateThumbnail() {

		// First create the new size for the scaled image - we will take the width from the original fill
		// and then make the output image the same height as the original aspect ratio.

		// Thumbnail size
		int outputWidth = 100;
		// The first clip is drawn 80 pixels wide at its own aspect ratio on a transparent 100x75
		// canvas, e.g. 720x576 becomes 80x64 at the top-left, and the rest stays transparent;
		// callers must make sure a first clip exists, as getThumbnail() does.
		int outputHeight = 75;

		// Create the output image that we will return for display
		BufferedImage resampledImage = new BufferedImage(outputWidth, outputHeight, BufferedImage.TYPE_INT_ARGB);

		// Now we need to resize the flattened image - first get the orginal image
		BufferedImage bi = this.getFirstClip().getThumbnail().getImage();
		int origWidth = bi.getWidth();
		int origHeight = bi.getHeight();

		// Draw the resampled video into the resampled image
		Graphics2D g = (Graphics2D) resampledImage.getGraphics();

		g.drawImage(bi.getScaledInstance((outputWidth - 20), origHeight * (outputWidth - 20) / origWidth, Image.SCALE_SMOOTH), 0, 0, new Color(0,0,0,0), null);

		// Store the resampled flattened image as a thumbnail for display
		ImageIcon flattenedThumb = new ImageIcon(resampledImage);

		return flattenedThumb;
	}

	public ImageIcon getThumbnail(){
		ImageIcon imageIcon = null;

		//draw something other than null.
		ImageIcon option1 = null;

		// Builds a new icon on each call, so thumbnails follow changes to the first clip.
		if(this.getFirstClip() == null){
			option1  = new ImageIcon( nopreviewThumb.getImage() );
		}else {
			option1  = generateThumbnail();
		}

		imageIcon = option1;

		return imageIcon;
	}


	public int getAutoPlay() {
		return autoPlay;
	}




	public void setAutoPlay(int autoPlay) {
		// Dirty is set even when the value is unchanged; the event itself is not sent when old and
		// new are equal.
		dirty=true;
		int oldVal=this.autoPlay;
		// Any positive value is stored as 1 and anything else as 0, e.g. 5 becomes 1 and -3
		// becomes 0, so isAutoPlay() can test for exactly 1.
		if(autoPlay > 0){
			//autoPlay is true
			this.autoPlay=1;
		} else{
			//autoplay is false
			this.autoPlay=0;
		}
		pcs.firePropertyChange( "autoplay", oldVal, this.autoPlay );
	}
	
	public void setAutoPlay(boolean autoPlay){
		setAutoPlay(autoPlay?1:0);
	}
	
	public boolean isAutoPlay(){
		return (autoPlay==1);
	}




	/**
	 * Returns a clip list's clip from data manager.
	 * @return
	 */
	public synchronized Clip getFirstClip(){
		Clip ret=null;
		if(clips!=null&&!clips.isEmpty()){
			DataManager dm=DataManager.getInstance();
			// Resolves the UID through the DataManager on each call, so the result is null if the
			// manager does not know that UID.
			ret=dm.getClip( clips.firstElement().intValue() );
		}
		return ret;
	}

	public synchronized void moveUp(Clip clip){
		if(clip==null||clips==null||clips.isEmpty()){
			return;
		}
		
		//check if first
		if( clips.firstElement()==clip.getUID() ){
			return; //already first
		}
		
		// Remove-then-insert shifts the clip one place earlier, e.g. [5,7,9] with 9 gives idx 2,
		// then [5,7], then [5,9,7]; idx is at least 1 here because the first element returned
		// early.
		int idx = clips.indexOf( clip.getUID() );
		if( idx < 0 ){
			return;
		}
		
		clips.remove( idx );
		clips.insertElementAt( clip.getUID(), idx-1 );
		dirty = true;
		DataManager dm=DataManager.getInstance();
		// Lets the DataManager update the tree order to match the new vector.
		dm.updateTreeClipOrder(this);

		return;
	}

	public synchronized void moveDown(Clip clip){
		if(clip==null||clips==null||clips.isEmpty()){
			return;
		}
		
		//check if last
		if(clips.lastElement()==clip.getUID()){
			return; //already last
		}

		// After removal the vector is one shorter, and idx+1 is still a valid position because the
		// clip was not last, e.g. [5,7,9] with 5 gives [7,9], then [7,5,9].
		int idx = clips.indexOf( clip.getUID() );
		if( idx < 0 ){
			return;
		}
		
		clips.remove( idx );
		clips.insertElementAt( clip.getUID(), idx+1 );
		dirty = true;
		DataManager dm=DataManager.getInstance();
		dm.updateTreeClipOrder(this);	

		return;
	}
	
	/**
	 * Returns a Vector of the clips in this clip list
	 * @return
	 */
	public Vector<Clip> getClipsVector(){
		// Iterates a copy so changes to clips during lookup cannot disturb the loop; UIDs the
		// DataManager cannot resolve are left out.
		Vector<Integer> tmp = (Vector<Integer>) clips.clone();
		Vector<Clip> ret = new Vector<Clip>();
		for ( Integer clipUid : tmp) {
			DataManager dm=DataManager.getInstance();
			Clip clip = dm.getClip(clipUid);
			if(clip != null){
				ret.add(clip);
			}
		}
		return ret;
	}


	/**
	 * Returns the live vector, so changes made by a caller change this list without marking it
	 * dirty.
	 */
	public List<Integer> getClips(){
		return clips;
	}

	public synchronized Vector<VideoEssence> getVideoEssences(){
		Vector<VideoEssence> ret = new Vector<VideoEssence> ();
		Iterator<Integer> i = getClips ().iterator();
		while(i.hasNext ()) {
			Integer clipuid = (Integer)i.next ();
			DataManager dm=DataManager.getInstance(); //probably could opt this one.
			Clip clip = dm.getClip( clipuid );
			// Adds two entries per clip, fill then key, so the result is twice the clip count.
			ret.add (clip.getVideoBody ().getFillEssence ());
			ret.add (clip.getVideoBody ().getKeyEssence ());
		}
		return ret;
	}

	public synchronized Vector<AudioEssence> getAudioEssences(){
		Vector<AudioEssence> ret = new Vector<AudioEssence> ();
		Iterator<Integer> i = getClips ().iterator();
		while(i.hasNext ()) {
			Integer clipuid = (Integer)i.next ();
			DataManager dm=DataManager.getInstance(); //[todo] probably could optimize this one.
			// One audio essence per clip, in list order.
			AudioEssence ae = dm.getClip( clipuid.intValue() ).getAudioBodyEssence();
			ret.add(ae );
		}
		return ret;
	}



	/**
	 * connects a clip to this clip list
	 * @param clip
	 */
	public synchronized void addClip(Clip clip){
		if(clip==null){
			return ;
		}
		dirty = true;
		clip.clipListOwner = this;
		
		// Keeps UIDs unique when adding, but the event fires and the owner is set even if the clip
		// was already present.
		if( !clips.contains( clip.getUID() ) ){
			clips.add(clip.getUID());
		}
		
	    pcs.firePropertyChange("ClipAdded", null, clip);
	}
	

	
	/**
	 * removes a clip from this list
	 * @param clip
	 */
	public synchronized void removeClip(Clip clip){
		// Dirty is set before the empty check, so removing from an empty list still marks it for
		// commit.
		dirty = true;
		if(clips.isEmpty()){
			return;
		}
		
		// Boxing the UID makes this Vector.remove(Object), which removes by value; a plain int
		// would remove by index.
		clips.remove( new Integer( clip.getUID() ) );

		pcs.firePropertyChange("ClipRemoved", null, clip);
	}

	//==============================================================
	//HMPObjectInterface Methods
	//==============================================================

	public void setUID(int uid){
		this.uid=uid;
	}

	public int getUID(){
		return uid;
	}

	/**
	 * wrap users object access through a setter which can fire anciliary operations.
	 * @param name
	 */
	public void setName(String name){
		dirty = true;
		String oldName=this.name;
		this.name=name;
		DataManager dm=DataManager.getInstance();
		// The tree node label is updated before listeners hear of the new name.
		dm.updateNodeName( this );
		pcs.firePropertyChange( "ClipListName", oldName, this.name );
	}

	public String getName(){
		return name;
	}
	
	@Override
	public String toString(){
		return "[" + getUID() + "] " + getName();
	}
	
	@Override
	public String getDescription(){
		return toLongString();
	}
	
	public String getDescriptionHTML(){
		String ret = "";
		ret += "<html><table width=190><tr><td>";
		
		ret +=  "[" + getUID() + "]<br>"+getName();
		ret += "<br>Elements: "+clips.size();
		
		ret += "</td></tr></table></html>";
		return ret;
	}

	public String toLongString(){
		return getName()+" - ["+getFormatString()+"]";
	}
	
	public int getFormatNumber(){
		// -1 and "Unknown" below mean the list has no clip the DataManager can resolve.
		int ret = -1;
		if(this.getFirstClip() != null){
			Clip firstClip = this.getFirstClip();
			if(firstClip != null){
				ret = firstClip.getFormatNumber();
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return the format of the clip list based on its first clip
	 */
	public String getFormatString(){
		String ret = "Unknown";
		if(this.getFirstClip() != null){
			Clip firstClip = this.getFirstClip();
			if(firstClip != null){
				ret = firstClip.getFormatString();
			}
		}
		return ret;
	}
	
	public String getDescriptionLong(){
		StringBuffer sb=new StringBuffer();
		sb.append("<html><table><tr><td><b>");
        sb.append( getUID() );
        sb.append(" - ");
        sb.append(getName());
        sb.append( "</b><br>[" );
        sb.append( getFormatString() );
        sb.append(  "]<br>" );
        sb.append( clips.size() );
        sb.append( " clip");
        // The plural suffix appears only above one, so an empty list reads "0 clip".
        sb.append( clips.size()>1?"s":"" );
        sb.append("<br></td></tr></table></html>");
		return sb.toString();
	}
	/**
	 * @return the behaviour at the end of the clip list
	 */
	public int getEndBehavior() {
		return endBehavior;
	}

	public void setEndBehavior(int endBehavior) {
		dirty = true;
		int oldBehave = this.endBehavior;
		this.endBehavior = endBehavior;
		pcs.firePropertyChange( "endBehavior", oldBehave, this.endBehavior );
	}

	public int getLoopCount() {
		return loopcnt;
	}

	public void setLoopCount(int loopcnt) {
		dirty = true;
		int oldBehave = this.loopcnt;
		// Values above 9999 are ignored and the old count kept, though the list is still marked
		// dirty.
		if(loopcnt <= 9999){
			this.loopcnt = loopcnt;
		}
		pcs.firePropertyChange( "loopCount", oldBehave, this.loopcnt );
	}




	public Vector<Clip> getZipClips() {
		return zipClips;
	}

	public Vector<AudioEssence> getZipAudioEssences() {
		return zipAudioEssences;
	}

	public Vector<VideoEssence> getZipVideoEssences() {
		return zipVideoEssences;
	}

	@Override
	public void addPropertyChangeListener(String propName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propName, listener);
	}

	@Override
	public void removePropertyChangeListener(String propName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propName, listener);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	@Override
	public String getAttributeFileExtension() {
		return fileExtension;
	}

	@Override
	public List<String> getAllFileExtensionAssociated() {
		return fileExtensionAssociated;
	}

	@Override
	public String getFolder() {
		// A null folder means clip lists are stored at the top level, unlike essences.
		return null;
	}
	
	@Override
	public Properties getNewProperties() {
		// Saving stamps the current time in seconds, and it also replaces the in-memory
		// lastModified.
		lastModified = System.currentTimeMillis() / 1000;
		Properties metadata = new Properties();
		metadata.setProperty("VERSION", "100");
		metadata.setProperty("NAME", this.name);
		metadata.setProperty("DATE", String.valueOf( this.lastModified) );
		metadata.setProperty("LOOP_COUNT", String.valueOf( this.loopcnt) );
		metadata.setProperty("AUTO_PLAY", String.valueOf( this.autoPlay) );
		metadata.setProperty("END_CLIP_BEHAVIOR", String.valueOf( this.endBehavior) );
		
		// AUDIO_ESSENCE is written only when audio is set, which none of the constructors do, and
		// loadParameters does not read it back.
		if(this.audio != null)
			metadata.setProperty("AUDIO_ESSENCE", String.valueOf( this.audio.getUID()) );
		
		// Keys are numbered from 1 with no gaps, so loadParameters reads the whole list back in
		// the same order.
		int cnt = 1;
		for ( Integer clipUid : clips ) {
			metadata.setProperty("CLIP"+cnt, String.valueOf( clipUid ) );
			cnt++;
		}
		return metadata;
	}

}
