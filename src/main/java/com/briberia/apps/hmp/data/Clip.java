package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.U;
import com.briberia.apps.hmp.model.DisableableComboBoxModel;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.tools.RegexFormatter;
import com.briberia.apps.hmp.ui.DisableableComboBoxRenderer;
import com.briberia.apps.hmp.ui.SpinnerTableCellEditor;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 * A Clip is the data unit describing a clip: it references video and audio
 * essences and holds the image position and playback settings.
 */
public class Clip implements HMPObjectInterface {

	/**
	 * Stored as 0 in BODY_LOOP. The properties constructor converts it to LOOP_NONE, and
	 * setBodyLoop turns any value below 1 into 1.
	 */
	public static final int		LOOP_FOREVER	= 0;
	public static final int		LOOP_NONE		= 1;

	public static final int		MISMATCH_AUDIO_FOLLOWS_VIDEO	= 0;
	public static final int		MISMATCH_VIDEO_HOLD				= 1;

	public static final int		AUDIO_END_BEHAVIOR_DEFAULT				= MISMATCH_AUDIO_FOLLOWS_VIDEO;

	/**
	 * Outputs black at end of clip.
	 */
	public static final int		END_BEHAVIOR_BLACK					= 0;
	/**
	 * Outputs the frozen frame of last frame at end of clip.
	 */
	public static final int		END_BEHAVIOR_HOLD_LAST_FRAME		= 1;
	/**
	 * Outputs the frozen frame of first frame at end of clip.
	 */
	public static final int		END_BEHAVIOR_CUE_FIRST_FRAME		= 2;
	/**
	 * Outputs last frame by default.
	 */
	public static final int		END_BEHAVIOR_DEFAULT				= END_BEHAVIOR_HOLD_LAST_FRAME;

	/** used to cap the holding duration to some max value */
	private final static int HOLD_MAX_VALUE = 65535;
	
	/**
	 * The extension file associated with this HMPObject.
	 */
	private static final String			fileExtension = ".clip";
	/**
	 * Shared by every clip and returned as is by getAllFileExtensionAssociated.
	 */
	private static final List<String> fileExtensionAssociated = new ArrayList<String>();
	static {
		fileExtensionAssociated.add(Clip.fileExtension);
	}
	//---------------------------------------------------------------------------------------------------

	public ClipList			clipListOwner		= null;

	public ImagePosition		imagePosition		= new ImagePosition();
	private ClipVideoElement	videoBody;
	private AudioElement		audioBody			= new AudioElement();

	private EventListenerList	listenerList		= new EventListenerList();
	private PropertyChangeSupport	pcs				= new PropertyChangeSupport(this);

	private final static Logger log  = Logger.getLogger(Clip.class);

	//-------------------------------------------------------------------------------------------------------------------
	private static final ImageCache.SmartImage	nopreviewThumb		= ImageManager.nopreviewThumb;

	private ImageCache.SmartImage				thumbnail			= null;
	private ImageIcon				smallThumbnail		= null;
	private ImageCache.SmartImage				keyThumbnail		= null;
	
	private int						bodyLoop			= LOOP_NONE;
	private int						audioEndBehavior	= AUDIO_END_BEHAVIOR_DEFAULT;
	/**
	 * Stays -1 unless END_CLIP_BEHAVIOR holds a non-empty value.
	 */
	private int						endClipBehavior		= -1;
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * The loop count, as it was in the configuration file.
	 */
	private int oldBodyLoop	= -1;

	private int						uid					= -1;
	private String					name;
	private long					lastModified;
	private int						checksum;

	private boolean					dirty;
	/**
	 * Order: fill start, fill stop, key start, key stop. All are 0 until loaded or set.
	 */
	private long[]					fileMarkers			= new long[] {0,0,0,0};
	private VideoEssence			zipEssence;
	
	public int getEndClipBehavior()
	{
		return this.endClipBehavior;
	}
	
	/**
	 * @return the loop count as read from the configuration file
	 */
	public int getOldBodyLoop() {
		return this.oldBodyLoop;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * This property listener is used to monitor change in any objects that contain useful data
	 * for this object.
	 */
	private PropertyChangeListener	pcl				= new PropertyChangeListener()
	{
		// Any event from videoBody marks the clip dirty and is re-fired from this clip under the
		// same property name.
		public void propertyChange(PropertyChangeEvent evt)
		{
			dirty = true;
			pcs.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
		}
	};

	//---------------------------------------------------------------------------------------------------
	/**
	 * use to widen width of popup menu of all combo box used in this clip. Otherwise,
	 * they are just under-sized.
	 */
	private PopupMenuListener	combPopupMenuListener	= new PopupMenuListener()
	{
		public void popupMenuWillBecomeVisible(PopupMenuEvent evt)
		{
			JComboBox cb = (JComboBox) evt.getSource();
			Accessible a = cb.getUI().getAccessibleChild(cb, 0);
			
			if(!(a instanceof JPopupMenu)) return;
			JPopupMenu popup = (JPopupMenu) a;
			JScrollPane scrollPane = (JScrollPane) popup.getComponent(0);
			Dimension d = scrollPane.getPreferredSize();
			d.width *= 2;
			
			scrollPane.setPreferredSize(d);
			Dimension viewSize = scrollPane.getViewport().getView().getPreferredSize();
			viewSize.width *= 2;
			scrollPane.getViewport().getView().setPreferredSize(viewSize);
			scrollPane.getViewport().revalidate();
			scrollPane.revalidate();

			scrollPane.setMaximumSize(d);
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
		}
	};

	//---------------------------------------------------------------------------------------------------
	/**
	 * Ctor to create a clip from a set of properties
	 * 
	 * @param properties
	 * @param uid
	 */
	public Clip(Properties properties, int uid) {

		log.debug("<init> - uid=" + uid);

		// ---
		videoBody = new ClipVideoElement();
		// Attached before load, so any event videoBody raises while loading already marks this
		// clip dirty and is relayed.
		videoBody.addPropertyChangeListener(pcl);
		setUID(uid);

		// ---
		name = properties.getProperty("NAME");
		// DATE is stored in whole seconds, so 90 becomes 90000 ms. getNewProperties divides by
		// 1000 again, so any sub-second part is dropped on saving.
		lastModified = Long.parseLong(properties.getProperty("DATE", "0")) * 1000L; // convert seconds to ms
		checksum = Integer.parseInt(properties.getProperty("CHECKSUM", "0"));
		// The value as read is kept in oldBodyLoop. A stored 0 (LOOP_FOREVER) is replaced by
		// LOOP_NONE below, and the clip is marked dirty so that the replaced value is written back
		// on the next commit.
		oldBodyLoop = Integer.parseInt(properties.getProperty("BODY_LOOP", "0")); // backing up
		bodyLoop = oldBodyLoop;
		if(bodyLoop == LOOP_FOREVER) {
			bodyLoop = LOOP_NONE;
			// Clips with uid 0 or 1 keep the converted count in memory only. They are not marked
			// dirty, so their file keeps 0 until some other change is committed.
			if(uid != 0 && uid != 1) { // clips with uid 0 and 1 are not marked dirty
				dirty = true; // mark this clip dirty so it will be stored on the next commit
			}
		}

		String tmpEndBehavior = properties.getProperty("END_CLIP_BEHAVIOR");
		if(tmpEndBehavior != null && tmpEndBehavior.length() > 0){
			endClipBehavior = Integer.parseInt(tmpEndBehavior);
		}

		videoBody.load(properties, "BODY");
		
		imagePosition.load(properties);
		// For a fill format number of 0 or a format of 1, X1 and Y1 are kept in memory at half the
		// stored value. getNewProperties doubles them for saving and then halves them back. An odd
		// stored value loses one: 301 loads as 150 and is saved as 300.
		if (videoBody.getFormatNumber() == 0 || videoBody.getFormat().getFormat() == 1)
		{
			imagePosition.setPositionX1(imagePosition.getPositionX1()/2);
			imagePosition.setPositionY1(imagePosition.getPositionY1()/2);
		}

		audioBody.load(properties);

		fileMarkers[0] = Long.parseLong(properties.getProperty("VIDEO_FILL_START_POSITION", "0"));
		fileMarkers[1] = Long.parseLong(properties.getProperty("VIDEO_FILL_STOP_POSITION", "0"));
		fileMarkers[2] = Long.parseLong(properties.getProperty("VIDEO_KEY_START_POSITION", "0"));
		fileMarkers[3] = Long.parseLong(properties.getProperty("VIDEO_KEY_STOP_POSITION", "0"));

		// -- get and create !
		refreshThumbnail();
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Ctor used to create an empty clip, marked dirty.
	 * <p>
	 * After the clip creation, the method {@link #commit()} should be
	 * called. Calling commit on an unchanged clip will have no effect.
	 * 
	 * @param uid
	 */
	public Clip(int uid) {

		log.debug("<init> - uid=" + uid);

		// ----
		videoBody = new ClipVideoElement();
		videoBody.addPropertyChangeListener(pcl);
		setUID(uid);

		// ----
		name = "Clip " + uid;

		// ----
		dirty = true;
	}

	
	public void setFileMarkers(ClipFileMarker cfm) {
		setFileMarkers(cfm.getFillStartPos(), cfm.getFillStopPos(), cfm.getKeyStartPos(), cfm.getKeyStopPos());
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @param fillStartPos
	 * @param fillStopPos
	 * @param keyStartPos
	 * @param keyStopPos
	 */
	public void setFileMarkers(long fillStartPos, long fillStopPos, long keyStartPos, long keyStopPos)
	{
		// The four markers are updated together under the clip's lock.
		synchronized (this){
			if(log.isDebugEnabled())
				log.debug("setFileMarkers<" + uid + "> - [" + fillStartPos + "," + fillStopPos + "," + keyStartPos + "," + keyStopPos + "]");

			fileMarkers[0] = fillStartPos;
			fileMarkers[1] = fillStopPos;
			fileMarkers[2] = keyStartPos;
			fileMarkers[3] = keyStopPos;

			dirty = true;
		}
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the File markers
	 */
	public long[] getFileMarkers()
	{
		// Returns the internal array, not a copy. Writes through it bypass the lock and the dirty
		// flag. The order is fill start, fill stop, key start, key stop.
		return fileMarkers;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets a new thumbnail
	 * 
	 * @param thumbnail
	 */
	public void setThumbnail(ImageCache.SmartImage thumbnail) {
		//-----
		if(log.isDebugEnabled())
			log.debug("setThumbnail<" + uid + "> - ");

		//-----
		this.thumbnail = thumbnail;
		// A null thumbnail is replaced by the no-preview image, so thumbnail is never null after
		// this call.
		if(this.thumbnail == null) {
			this.thumbnail = nopreviewThumb;
		}
		// The small icon is 100 px wide, with the height scaled by integer division: a 720x576
		// image gives 100x80. An image width of 0 would throw ArithmeticException.
		int h = this.thumbnail.getIconHeight();
		int w = this.thumbnail.getIconWidth();

		//-----
		smallThumbnail = new ImageIcon(this.thumbnail.getImage().getScaledInstance(100, 100 * h / w, Image.SCALE_SMOOTH));
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the thumbnail image created from the first frame of the video
	 *         associated with this Clip.
	 */
	public ImageCache.SmartImage getThumbnail() {
		// A clip built without properties has no thumbnail until first asked; the placeholder is
		// set lazily here.
		if(thumbnail == null) {
			// -- place no preview image
			setThumbnail(nopreviewThumb);
		}
		return thumbnail;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the scaled-down thumbnail image of the video associated with this Clip.
	 */
	public ImageIcon getSmallThumbnail() {
		return smallThumbnail;
	}
	
	public ImageCache.SmartImage getKeyThumbnail() {
		return keyThumbnail;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Refresh the thumbnails associated to this clip by loading
	 * the smart images stored in the corresponding essences.
	 */
	public void refreshThumbnail()
	{
		ImageCache.SmartImage image;
		// The lock covers reading both essences and setting the thumbnails.
		synchronized(this) {
			image = ((videoBody.getFillEssence()!=null)? videoBody.getFillEssence().getThumbnail():null);
			setThumbnail(image);

			image = ((videoBody.getKeyEssence()!=null)? videoBody.getKeyEssence().getThumbnail():null);
			keyThumbnail = image;
		}

		// Fired after the lock is released, so listeners do not run while this clip's monitor is
		// held. The null old value makes both events fire every time, even when the key thumbnail
		// is null.
		pcs.firePropertyChange("refreshThumbnailDone", null, thumbnail);
		pcs.firePropertyChange("refreshKeyThumbnailDone", null, keyThumbnail);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Commits the clip to the database of the machine. The commit is applied
	 * only if the clip has been flagged dirty.
	 * 
	 * @throws Exception
	 */
	public synchronized void commit() throws Exception {
		// The DataManager commit runs first. If it throws, dirty stays true and the owning list is
		// not touched. After a successful commit, the owning list is flagged dirty and committed
		// as well.
		if (dirty == true) {
			DataManager.getInstance().commit(this);
			dirty = false;

			// ---
			if (clipListOwner != null) {
				clipListOwner.setDirty();
				clipListOwner.commit();
			}
		}
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The UID of this clip
	 */
	public int getUID() {
		return uid;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the clip new uid.
	 * 
	 * @param uid
	 */
	public void setUID(int uid) {
		this.uid = uid;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The AudioEssence associated to this clip
	 */
	public AudioEssence getAudioBodyEssence() {
		return DataManager.getInstance().getAudioEssence(audioBody.bodyUID);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the video body of this clip.
	 * 
	 * @param videoUID
	 *            The uid of the video which is set to the body
	 * @param key
	 *            is true for the key essence. This essence needs to match
	 *            following criteria: 1) duration in time = fill essence duration
	 *            in time 2) format same as fill essence 3) frame rate same as
	 *            fill essence
	 */
	public void setVideoBodyEssence(Integer videoUID, boolean key){

		// An unchanged UID returns at once, with no dirty flag and no event. Only the fill branch
		// fires videoEssenceBody; the key branch fires no event of its own here.
		if(key) {
			Integer prev = videoBody.getBodyKeyUID();
			if(Objects.equals(prev, videoUID)) { // the same body key UID is not changed
				return;
			}
			dirty = true;

			videoBody.setBodyKeyUID(videoUID); // set key essence
			// The three checks run only when both a key and a fill essence resolve. On the first
			// failed check, the previous key UID is restored and dirty is set to false before
			// InvalidParameterException is thrown. Durations in seconds and frame rates must be
			// exactly equal.
			if(hasKeyEssence() == true && videoBody.getFillEssence() != null) {
				VideoEssence ve = videoBody.getKeyEssence();
				VideoEssence veFill = videoBody.getFillEssence();

				//-- If consistency criteria is not met, throw an exception
				if (ve.getDurationInSeconds() != veFill.getDurationInSeconds()){
					dirty = false;
					videoBody.setBodyKeyUID(prev); // back to old key essence
					throw new InvalidParameterException("Invalid Key Essence - Clip duration doesnt match Fill Essence");
				}
				if (ve.getFormat() != veFill.getFormat())
				{
					dirty = false;
					videoBody.setBodyKeyUID(prev); // back to old key essence
					throw new InvalidParameterException("Invalid Key Essence - Clip format doesn't match Fill Essence");
				}
				if (ve.getFrameRate() != veFill.getFrameRate())
				{
					dirty = false;
					videoBody.setBodyKeyUID(prev); // back to old key essence
					throw new InvalidParameterException("Invalid Key Essence - Clip frame rate doesn't match Fill Essence");
				}
			}
		}
		else {
			Integer prev = videoBody.getBodyUID();
			if(Objects.equals(prev, videoUID)) { // the same body fill UID is not changed
				return;
			}
			dirty = true;

			videoBody.setBodyUID(videoUID); // set fill essence

			// If the UID resolves to no essence, the out mark stays 0. Otherwise the marks span
			// the whole essence: a 250-frame essence gives start 0 and stop 249.
			VideoEssence ve = DataManager.getInstance().getVideoEssence(videoUID);
			int duration = 0;
			if( ve!=null ){
				duration = ve.getDuration()-1;
			}

			videoBody.setFadeIn(videoBody.getFadeIn());
			videoBody.setFadeOut(videoBody.getFadeOut());
			videoBody.setStart(0);
			videoBody.setStop(duration);
			// V joint is capped at half the duration between the new marks. For example, a
			// duration of 249 between marks allows at most 124.
			videoBody.setBodyVJoint(Math.min(videoBody.getBodyVJoint(), videoBody.getDurationBetweenMarks()/2));
			// -- Force to use "video holds until audio ends.."
			if (videoBody.getDurationBetweenMarks() == 1) {
				log.info("setVideoBodyEssence - force Audio End Behavior to Video Holds until audio ends");
				setAudioEndBehavior(Clip.MISMATCH_VIDEO_HOLD);
			}

			//-
			pcs.firePropertyChange("videoEssenceBody", prev, videoUID);
		}
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the video body essence of this clip with a specified zip video
	 * entry.
	 * 
	 * @param ve
	 *            the zip entry
	 * @throws InvalidParameterException
	 */
	public void setZipVideoBodyEssence(VideoEssence ve) throws InvalidParameterException
	{
		//-----
		//-- Assume everything is correctly set!
		zipEssence = ve;

		videoBody.setFadeIn(videoBody.getFadeIn());
		videoBody.setFadeOut(videoBody.getFadeOut());
		videoBody.setStart(0);
		// ve must be non-null because its duration sets the out mark. The body UIDs are left as
		// they are; only zipEssence and the marks change. dirty is set last, after the thumbnails
		// are refreshed.
		videoBody.setStop(ve.getDuration()-1);
		videoBody.setBodyVJoint(Math.min(videoBody.getBodyVJoint(), videoBody.getDurationBetweenMarks()/2));

		pcs.firePropertyChange("videoEssenceBody", null, ve);


		// -- Force to use "video holds until audio ends.."
		if (videoBody.getDurationBetweenMarks() == 1) {
			log.info("setVideoBodyEssence - force Audio End Behavior to Video Holds until audio ends");
			setAudioEndBehavior(Clip.MISMATCH_VIDEO_HOLD);
		}
		log.info("setVideoBodyEssence - " + ve.toString());
		//-----
		refreshThumbnail();

		//-----
		dirty = true;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the audio body of this clip.
	 * 
	 * @param audioID
	 *            The uid of the audio which is set to the body, or null for none
	 */
	public void setAudioBodyEssence(Integer audioID) {

		// A null request while already at -1, or a request for the same UID, changes nothing: no
		// dirty flag and no event. null is stored as -1.
		if((audioBody.bodyUID == -1 && audioID == null) || Objects.equals(audioID, audioBody.bodyUID)){
			return;
		}
		dirty = true;

		//-- Set the audio body essence
		Integer old = audioBody.bodyUID;
		audioBody.bodyUID = (audioID == null)?-1:audioID;
		pcs.firePropertyChange("audioEssenceBody", old, audioBody.bodyUID);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The uid of this audioElement's essence
	 */
	public int getAudioBodyUID() {
		return audioBody.bodyUID;
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return Whether this clip holds a Audio Essence
	 */
	public boolean hasAudioEssence() {
		return audioBody.bodyUID != -1;
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @return if the fill essence of the clip is already set
	 */
	public boolean hasFillEssence(){
		return videoBody.getBodyUID() != -1;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @return if the key essence of the clip is already set
	 */
	public boolean hasKeyEssence(){
		return videoBody.getBodyKeyUID() != -1;
	}

	/**
	 * @return the clip field rate
	 */
	public double getFieldRate() {
		return videoBody.getFieldRate();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the clip frame rate
	 */
	public double getFrameRate() {
		return videoBody.getFrameRate();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @param output 1 for the key output, otherwise the fill output
	 * @return The number of lines for this video format.
	 */
	public int getVideoBodyMaxLines(int output) {
		//-----
		int maxLines = 0;

		//-----
		VideoFormat format;
		// An output of 1 selects the key format, and any other value selects the fill format.
		// Formats outside 0..5 return 0.
		if(output == 1) {
			format = videoBody.getKeyFormat();
		}
		else {
			format = videoBody.getFormat();
		}
		
		//-----
		switch(format.getFormat()) {
		case 0:
			maxLines = 263;
			break;
		case 1:
			maxLines = 313;
			break;
		case 2:
			maxLines = 540;
			break;
		case 3:
			maxLines = 540;
			break;
		case 4:
			maxLines = 720;
			break;
		case 5:
			maxLines = 720;
			break;
		}

		//-----
		return maxLines;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @param output 1 for the key output, otherwise the fill output
	 * @return The number of pixels for this video format.
	 */
	public int getVideoBodyMaxPixels(int output) {
		//-----
		int maxPixels = 0;

		//-----
		VideoFormat format;
		if(output == 1) {
			format = videoBody.getKeyFormat();
		}
		else {
			format = videoBody.getFormat();
		}

		//-----
		switch(format.getFormat()) {
		case 0:
			maxPixels = 720;
			break;
		case 1:
			maxPixels = 720;
			break;
		case 2:
			maxPixels = 1920;
			break;
		case 3:
			maxPixels = 1920;
			break;
		case 4:
			maxPixels = 1280;
			break;
		case 5:
			maxPixels = 1280;
			break;
		}
		
		//-----
		return maxPixels;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The optional duration of the video tail
	 *         ( 0 if no tail )
	 */
	public int getVideoTailDuration() {
		return 0;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The effective duration of the video body for a single play
	 */
	public int getDuration() {
		int duration = videoBody.getTotalDuration(1);

		//--
		log.debug("getDuration - " + duration + " frames");

		//-----
		return duration;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The effective duration of the complete clip for the current play count
	 */
	public int getOverallDuration() {
		int duration = videoBody.getOverallDuration(bodyLoop);
		
		//------
		log.debug("getOverallDuration - " + duration + " frames");

		//------
		return duration;
	}


	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The overall duration of the Clip in seconds
	 */
	public double getDurationInSeconds(){
		int duration = getOverallDuration();
		
		// Double division: a frame rate of 0 yields Infinity or NaN, not an exception.
		return (double)duration/getFrameRate();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The effective duration of the specified frames, in seconds.
	 */
	public double getDurationInSeconds(long frames) {
		return (double)frames/getFrameRate();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The total duration of the clip in frames
	 *         ( i.e. duration of the Clip * bodyLoop )
	 */
	public int getTotalDurationInFrames() {
		// Uses bodyLoop directly: 250 frames with 3 loops gives 750.
		return getDuration() * getBodyLoop();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The total duration of the clip in seconds
	 */
	public double getTotalDurationInSeconds() {
		return getDurationInSeconds();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @param d duration in seconds
	 * @return the duration formatted as hh:mm:ss.sss
	 */
	public static String getSecondsInString(Double d)
	{
		double durationInSecond = d.doubleValue();
		// Seconds use float math and are not zero-padded once the text exceeds two characters:
		// 3725.5 gives "01:02:5.500". A null d throws NullPointerException.
		return String.format("%02d:%02d:%02.3f", (((int) durationInSecond) / 3600), (((int) durationInSecond) % 3600) / 60,
				((float) durationInSecond) % 60);
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * Return SMPTE timecode value (hh:mm:ss:ff) for a given number of frames starts from index 0.
	 *  
	 *  The whole seconds are extracted from the duration; the frame field is the remainder
	 *  of the frame count divided by the frame rate.
	 * 
	 * @param frames the number of frames
	 * @return  time-code in presentation format hh:mm:ss:ff
	 */
	public synchronized String getDurationInTimecode(long frames) {
		//-- split seconds into hours, minutes, seconds
		double d = getDurationInSeconds(frames);
		// The frame field is the remainder of frames over the rate. At 25 fps, 3790 frames gives
		// 151.6 s, shown as "00:02:31:15".
		double missingFrames = (frames%getFrameRate());  // @see above
		
		return String.format("%02d:%02d:%02d:%02d", (((int) d) / 3600), (((int) d) % 3600) / 60, ((int) d) % 60, (int)missingFrames);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The number of loops of this object's video body
	 */
	public int getBodyLoop() {
		return bodyLoop;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the clips number of loop
	 * 
	 * @param bodyLoop
	 */
	public void setBodyLoop(int bodyLoop)
	{
		// Values of 0 or less become 1, so LOOP_FOREVER cannot be set through this method. A value
		// above 9999 returns before anything changes, so no dirty flag and no event.
		if(log.isDebugEnabled())
			log.debug("setBodyLoop<" + uid + "> - " + bodyLoop);

		// values above 9999 are ignored
		if(bodyLoop <= 0) {
			bodyLoop = 1;
		}
		if(bodyLoop > 9999) {
			return;
		}

		//-----
		dirty |= this.bodyLoop != bodyLoop;
		int old = this.bodyLoop;
		this.bodyLoop = bodyLoop;
		
		// PropertyChangeSupport drops the event when the old and new values are equal, so an
		// unchanged count fires nothing.
		pcs.firePropertyChange("bodyLoop",old,bodyLoop);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The names of the files used to store the clip definition
	 */
	@Override
	public Vector<String> getFileList() {
		Vector<String> files = new Vector<String>();
		// uid 12 gives "12.clip".
		files.add(uid + Clip.fileExtension);
		return files;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the lastModified date
	 */
	@Override
	public long getLastModified() {
		return lastModified;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the name of the Clip
	 */
	@Override
	public String getName() {
		return name;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Description is like name for clip
	 */
	@Override
	public String getDescription(){
		return getName();
	}
	
	//---------------------------------------------------------------------------------------------------
	/**
	 * @return Returns the format string of the FILL video
	 */
	@Override
	public String getFormatString() {
		return (videoBody.getFillEssence() != null) ?videoBody.getFillEssence().getFormatString():"Not Specified";
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return Returns the format number of the FILL video
	 */
	@Override
	public int getFormatNumber() {
		return (videoBody.getFillEssence() != null) ? videoBody.getFillEssence().getFormatNumber() : -1;
	}


	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the name of the Clip
	 */
	public void setName(String name) {
		if(log.isDebugEnabled())
			log.debug("setName<" + uid + "> - " + name);

		//-----
		String old = this.name;
		// dirty is set only when the name differs. updateNodeName runs either way, and the event
		// is dropped when the names are equal.
		this.name = name;

		//-----
		dirty |= !old.equals(name);

		//-----
		DataManager.getInstance().updateNodeName(this);
		
		pcs.firePropertyChange("name", old, name);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The video body of the clip (the video itself)
	 */
	public ClipVideoElement getVideoBody() {
		return videoBody;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The end behavior of the audio
	 */
	public int getAudioEndBehavior() {
		return audioEndBehavior;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Sets the end behavior of the audio
	 * 
	 * @param behavior
	 *            The behavior
	 */
	public void setAudioEndBehavior(int behavior) {
		dirty |= this.audioEndBehavior != behavior;
		int old = this.audioEndBehavior;
		this.audioEndBehavior = behavior;
		
		pcs.firePropertyChange("audioEndBehavior",old,behavior);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The audio length (as defined by the AudioEssence)
	 */
	public float getAudioDuration() {
		if (!hasAudioEssence()) {
			return 0;
		}
		return DataManager.getInstance().getAudioEssence(audioBody.bodyUID).getDuration();
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @return the name of the video Fill Essence
	 */
	public String getVideoEssenceName(){
		
		String fillName = "";
		if(videoBody.getFillEssence() == null){
			fillName = "Null";
		}
		else{
			fillName = videoBody.getFillEssence().toString();
		}
	
		return fillName;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return the name of the clip
	 */
	@Override
	public String toString() {
		return getName();
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * @return The description of the clip ( name included ) in HTML.
	 */
	public String getDescriptionHTML() {
		// -----
		StringBuilder text = new StringBuilder();

		// -----
		text.append("<html>");
		text.append("<table width=190>");
		text.append("<tr><td>");
		text.append(getName());
		text.append("<br>Loops: ");
		text.append(getBodyLoop());
		text.append("</td></tr>");
		text.append("</table>");
		text.append("</html>");

		// -----
		return text.toString();
	}


	//---------------------------------------------------------------------------------------------------
	//---- TABLE MODEL
	//---------------------------------------------------------------------------------------------------
	public int getColumnCount() {
		return 2;
	}

	//---------------------------------------------------------------------------------------------------
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "Property";
		case 1:
			return "Value";
		default:
			return null;
		}
	}

	//---------------------------------------------------------------------------------------------------
	public TableCellEditor getCellEditor(Object node, int column)
	{
		int cardOutput = column;
		// Columns above 5 map down by 4 onto the card output used for filtering, so column 6 gives
		// 2. A value of -1 lists every essence unfiltered.
		if (cardOutput > 5) cardOutput -= 4;
	
		//-----
		Object property = getValueAt(node, 0);
		Object value = getValueAt(node, 1);

		//-----
		if("Clip name".equals(property)) {
			//-- We want to filter out invalid Windows char for all names
			JFormattedTextField editor = new JFormattedTextField(new RegexFormatter(U.REGEX_WINDOWS_INVALID_FILENAME, true));
			editor.setText(value.toString());
			return new DefaultCellEditor(editor);
		}
		else if("Video essence Output#1".equals(property)) {
			//-----
			VideoEssence[] vect = DataManager.getInstance().getVideoEssences().values().toArray(new VideoEssence[0]);
			//assume the array is not already sorted
			Arrays.sort(vect);
			Vector<VideoEssence> vector = new Vector<VideoEssence>(Arrays.asList(vect));

			Vector<VideoEssence> vFiltered = new Vector<VideoEssence>();

			//-----
			if (cardOutput > - 1 ) // -1 is when we want to display all elements
			{
				for (VideoEssence ve : vector) {
					if (ve.getFormat().getCardOutputFormat() == cardOutput ) {
						vFiltered.add(ve);
					}
				}
				vector = vFiltered;
			}
			
			JComboBox comb = new JComboBox(vector);
			comb.setSelectedItem(videoBody.getFillEssence());
			comb.addPopupMenuListener(combPopupMenuListener);

			//-----
			return new DefaultCellEditor(comb);
		}
		else if("Video essence Output#2".equals(property)) {
			//-----
			VideoEssence[] vect = DataManager.getInstance().getVideoEssences().values().toArray(new VideoEssence[0]);
			//assume the array is not already sorted
			Arrays.sort(vect);
			Vector<VideoEssence> vector = new Vector<VideoEssence>(Arrays.asList(vect));

			Vector<VideoEssence> vFiltered = new Vector<VideoEssence>();
			Vector<VideoEssence> vFilteredDisabled = new Vector<VideoEssence>();
			//-----
			double fieldRate = 0;
			double maxMbs=60;
			if (cardOutput > - 1) 
			{
				final double M=1024*1024;
				final double marge = 0.5;
				// Key bitrate limits: (60 + 0.5) * 1024 * 1024 = 63438848 at a 50 Hz field rate,
				// and (70 + 0.5) * 1024 * 1024 = 73924608 at exactly 59.94. Other field rates have
				// no bitrate limit.
				final double maxBs_50 = (60+marge)*M;
				final double maxBs_5994 = (70+marge)*M;

				for (VideoEssence ve : vector) {
					VideoFormat vf = ve.getFormat();
					fieldRate = vf.getFieldRate();
					if (vf.getCardOutputFormat() == cardOutput ) {
						//---- Criteria 1: check this essence has similar time to fill essence
						boolean isEnabled = true;
						if (videoBody.getFillEssence() != null) {
							if (videoBody.getFillEssence().getDurationInSeconds() != ve.getDurationInSeconds())
								isEnabled=false;
						}

						//---- Criteria 2: check the bitrate is below the limit for the field rate
						if (vf.getFieldRate()==50 && ve.getBitrate() > maxBs_50)
							isEnabled=false;
						else if (vf.getFieldRate()==59.94 && ve.getBitrate() > maxBs_5994)
							isEnabled=false;

						// Essences that fail a check are still listed. They are then flagged
						// through setDisabledItem rather than left out.
						vFiltered.add(ve);

						if (isEnabled==false)
							vFilteredDisabled.add(ve);
					}
				}
				vector = vFiltered;
			}

			maxMbs = fieldRate==50? 60 : 70;
			//-- Add a specific rendered that can disable an item
			JComboBox comb = new JComboBox();
			DisableableComboBoxModel model = new DisableableComboBoxModel(); 
			comb.setModel(model);
			DisableableComboBoxRenderer renderer = new DisableableComboBoxRenderer(model);
			renderer.setDisabledTooltip("<HTML>- Output#2 essence needs to match Output#1 essence duration.<br>- Output #2 at "+fieldRate+"Hz allows maximum bitrate of "+maxMbs+ " Mbps."+"</HTML>");
			comb.setRenderer(renderer);
			// Start adding elements
			model.addElement("---");
			// The "---" entry comes first. Choosing it hands setValueAt a value that is not a
			// VideoEssence, which clears the key essence.
			for (VideoEssence ve : vector) { model.addElement(ve); }
			//- Define the disable list
			for (VideoEssence ve : vFilteredDisabled) {	
				model.setDisabledItem(ve, true);	
			}
			comb.setSelectedItem(videoBody.getKeyEssence());
			comb.addPopupMenuListener(combPopupMenuListener);

			//-----
			return new DefaultCellEditor(comb);
		}
		else if (("V joint".equals(property))||(((String)property).endsWith("duration"))||(((String)property).indexOf("Offset")>=0))
		{
			String String_Suffix="# ";
			int min=0;
			int max=100000;
			int current=0;

			ClipVideoElement cve = getVideoBody();
			int dbm = cve.getDurationBetweenMarks();
			// dbm2 rounds the duration between marks down to an even number. For example, 101
			// gives 100, so the V joint maximum is 50 and the fade-in maximum is 50 plus
			// hold-first.
			int dbm2 = dbm - ((dbm % 2 == 0)?0:1);

			if ("Hold first duration".equals(property))
			{
				current = cve.getHoldFirst();
				String_Suffix+="'frames'";			
				min = 0;
				max = HOLD_MAX_VALUE;
			}
			else if ("Fade-in duration".equals(property))
			{
				current = cve.getFadeIn();
				String_Suffix+="'frames'";			
				min = 0;
				max = dbm2/2+cve.getHoldFirst();
			}
			else if ("Hold last duration".equals(property))
			{
				current = cve.getHoldLast();
				String_Suffix+="'frames'";			
				min = 0;
				max = HOLD_MAX_VALUE;
			}
			else if ("Fade-out duration".equals(property))
			{
				current = cve.getFadeOut();
				String_Suffix+="'frames'";			
				min = 0;
				max = dbm2/2+cve.getHoldLast();
			}
			else if ("V joint".equals(property))
			{
				current = cve.getBodyVJoint();
				String_Suffix+="'frames'";			
				min = 0;
				max = dbm2/2;
			}
			else if (property.toString().endsWith("X Offset"))
			{
				current = imagePosition.getPositionX1();
				String_Suffix+="'pixels'";
				min = 0;
				// A format outside 0..5 gives a maximum of 0, so the spinner range becomes 0..0.
				max = getVideoBodyMaxPixels(0);
			}
			else if (property.toString().endsWith("Y Offset"))
			{
				current = imagePosition.getPositionY1();
				String_Suffix+="'lines'";
				min = 0;
				max = getVideoBodyMaxLines(0);
			}
			else
				return null;
			
			//--- send also check for the max value
			int clipMax = Math.max(0, Math.min(current, max));
			//--- just make sure to keep max value always positive
			max = Math.max(0, max);
			
			// SpinnerNumberModel throws IllegalArgumentException unless min <= value <= max. For
			// this reason the current value was clamped to 0..max and max was floored at 0 above.
			SpinnerNumberModel  model  = new  SpinnerNumberModel(clipMax, min, max, 1);
			JSpinner spin=new JSpinner(model);
			spin.setEditor(new JSpinner.NumberEditor(spin, String_Suffix));
			
			return new SpinnerTableCellEditor(spin);
		}
		//---------------------
		else if("Play count".equals(property)) {
			//NOTE that bodyLoop==0 is INFINIT_LOOP
			int step = 1;
			int stepMax = 100000;

			int bLoop = getBodyLoop();
			// Opening this editor on a count of 0 calls setBodyLoop(1), which marks the clip
			// dirty. The spinner's minimum is 1.
			if(bLoop==0) {
				bLoop+=step;
				setBodyLoop(bLoop);
			}

			SpinnerNumberModel  model  = new  SpinnerNumberModel(bLoop,  step,  stepMax,  step);
			JSpinner spin=new JSpinner(model);
			spin.setEditor(new LoopEditor(spin," times","Continuous Loop"));
			
			return new SpinnerTableCellEditor (spin);
		}
		//---------------------
		else if("Infinite Loop".equals(property)) {
			//-----
			JComboBox comb = new JComboBox(new String[] { "Yes", "No" });
			comb.setSelectedItem(getBodyLoop() == 0 ? 0 : 1);

			//-----
			return new DefaultCellEditor(comb);
		}
		//---------------------
		else if("Audio essence".equals(property)) {
			//-----
			HashMap<Integer, AudioEssence> audios = (HashMap<Integer, AudioEssence>) DataManager.getInstance().getAudioEssences();
			
			//--- Add special audio file type -1 which is none 
			AudioEssence none = new AudioEssence(-1);
			// The none entry uses UID -1, the same value AudioElement uses for "no audio".
			audios.put(new Integer(none.getUID()), none);
			Object[] objs = audios.values().toArray();
			Arrays.sort(objs);

			//-----
			JComboBox comb = new JComboBox(objs);
			comb.setSelectedItem(getAudioBodyEssence());

			return new DefaultCellEditor(comb);
		}
		//---------------------
		else if("Audio End behavior".equals(property)) {
			//-----
			int selected = getAudioEndBehavior();
			Object[] vector;
			// With a single frame between marks, the only option is video hold, so index 0 is
			// selected whatever the stored behavior is.
			if (getVideoBody().getDurationBetweenMarks() == 1) {
				vector = new Object[] {"Video holds until Audio ends"};
				selected=0;
			}
			else
				vector = new Object[] {"Audio follows Video", "Video holds until Audio ends"};
		
			JComboBox comb = new JComboBox(vector);
			comb.setSelectedIndex(selected);
			return new DefaultCellEditor(comb);
		}
		//---------------------
		else {
			return null;
		}
	}

	//---------------------------------------------------------------------------------------------------
	public Object getValueAt(Object node, int column) {
		//-----
		if (column == 0) {
			// Column 0 shows the node itself. Below, string nodes are compared by identity with
			// ==. They match because getChild returns the same string literals, which Java
			// interns. An equal string built at run time would fall through to "value".
			return node;
		}

		//-----
		if (node == "Clip name") {
			return name;
		}
		else if (node == "Video Duration") {
			return getSecondsInString(getDurationInSeconds());
		}
		else if (node == "Video Format") {
			return getFormatString();
		}
		else if(node instanceof ImagePosition) {
			return "";
		}
		else if (node == "AFD insertion") {
			return (videoBody.getFillEssence() != null)? videoBody.getFillEssence().getAfdCode_String():"Not used";
		}

		//-----
		else if(node == "In/Out Frame Markers") {
			return videoBody.getStart() + " / " + videoBody.getStop();
		}
		else if(node == "Video essence Output#1") {
			return videoBody.getFillEssence();
		}
		else if(node.toString().endsWith("X Offset")) {
			return new Integer(imagePosition.getPositionX1());
		}
		else if(node.toString().endsWith("Y Offset")) {
			return new Integer(imagePosition.getPositionY1());
		}
		else if (node == "Format") {
			return getFormatString();
		}
		else if(node instanceof ClipVideoElement) {
			return "";
		}
		else if(node == "Video essence Output#2") {
			return videoBody.getKeyEssence();
		}
		else if(node == "Hold first duration") {
			return new Integer(videoBody.getHoldFirst());
		}
		else if(node == "Fade-in duration") {
			return new Integer(videoBody.getFadeIn());
		}
		else if(node == "Hold last duration") {
			return new Integer(videoBody.getHoldLast());
		}
		else if(node == "Fade-out duration") {
			return new Integer(videoBody.getFadeOut());
		}
		else if(node == "Play count") {
			return new Integer(bodyLoop);
		}
		else if(node == "Infinite Loop") {
			return new String(bodyLoop == 0 ? "Yes" : "No");
		}
		else if(node == "V joint") {
			return new Integer(videoBody.getBodyVJoint());
		}
		else if(node instanceof AudioElement) {
			return "";
		}
		else if(node == "Audio essence") {
			return getAudioBodyEssence();
		}
		else if(node == "Audio End behavior") {
			switch (audioEndBehavior) {
			// AUDIO_END_BEHAVIOR_DEFAULT equals MISMATCH_AUDIO_FOLLOWS_VIDEO (0).
			case AUDIO_END_BEHAVIOR_DEFAULT:
				return "Audio follows Video";
			case MISMATCH_VIDEO_HOLD:
				return "Video holds until Audio ends";
			default:
				return "Unknown";
			}
		}

		//-----
		return "value";
	}

	//---------------------------------------------------------------------------------------------------
	public boolean isCellEditable(Object node, int column) {

		// Every path returns false, so no cell of this model reports itself editable.
		if (column != 1) {
			return false;
		}
		else if(node instanceof ClipVideoElement) {
			return false;
		}
		else if(node instanceof AudioElement) {
			return false;
		}
		else if(node instanceof ImagePosition) {
			return false;
		}
		else if (node == "AFD insertion") {
			return false;
		}
		else if (node == "Audio essence" || node == "Audio End behavior") {
			return false;
		}
		else if (node == "Format") {
			return false;
		}
			return false;
	}

	//---------------------------------------------------------------------------------------------------
	public void setValueAt(Object value, Object node, int column) throws InvalidParameterException
	{
		//-----
		if (column != 1) {
			return;
		}
		
		//------
		dirty = false;

		// -------------General section----------------
		// -- Clip name
		if (node == "Clip name") {
			setName((String) value);
		}

		// -------------Video section----------------

		// -- X Offset
		else if (node.toString().endsWith("X Offset")){
			int val;
			if (value instanceof Integer) val= (Integer)value;
			else val= Integer.parseInt(value.toString());
			// The value is applied and dirty is set only when it is within the fill format's
			// maximum. A larger value is dropped silently, and no lower bound is checked here.
			if (val<=getVideoBodyMaxPixels(0))
			{
				imagePosition.setPositionX1(val);
				dirty = true;
			}
		}
		// -- Y Offset
		else if (node.toString().endsWith("Y Offset")) {
			int val;
			if (value instanceof Integer) val= (Integer)value;
			else val= Integer.parseInt(value.toString());
			if (val<=getVideoBodyMaxLines(0))
			{
				imagePosition.setPositionY1(val);
				dirty = true;
			}
		}
		// -- Fill Essence
		else if (node == "Video essence Output#1") {
			setVideoBodyEssence(((VideoEssence) value).getUID(), false);
		}
		// -- Key essence
		else if (node == "Video essence Output#2") {
			if (value instanceof VideoEssence) setVideoBodyEssence(((VideoEssence) value).getUID(), true);
			else setVideoBodyEssence(null, true); // it could be none selected
		}
		else if (((String)node).endsWith("duration")) {
			int val;
			if (value instanceof Integer) val= (Integer)value;
			else val= Integer.parseInt(value.toString());

			if ("Hold first duration".equals(node))
				getVideoBody().setHoldFirst(val);
			else if ("Fade-in duration".equals(node))
				getVideoBody().setFadeIn(val);
			else if ("Hold last duration".equals(node))
				getVideoBody().setHoldLast(val);
			else if ("Fade-out duration".equals(node))
				getVideoBody().setFadeOut(val);
		}
		// -- Body v joint
		else if(node == "V joint"){
			int val;
			if (value instanceof Integer) val= (Integer)value;
			else val= Integer.parseInt(value.toString());
			if (val==1) val=2;
			getVideoBody().setBodyVJoint(val);
		}

		// -- Body Play count
		else if(node == "Play count") {
			int val;
			if (value instanceof Integer) {
				val = (Integer)value;
				// Zero becomes 1. A text value for which U.getCharDec throws also gives 1.
				// setBodyLoop then applies its own 1..9999 rules.
				if (val == 0) val = 1;
			}
			else {
				try {
					val= U.getCharDec(value.toString());
				}
				catch (Exception e) {
					val=1;
				}
			}

			setBodyLoop(val);
		}
		// -- Infinite loop
		else if(node == "Infinite Loop") {
			int val;

			if("Yes".equals(value)) {
				val = 0; // repeat 0 times create an infinite loop
			}
			else
				val = 1;

			setBodyLoop(val);
		}
		else if(node == "Audio End behavior") {
			// -- End behavior of the audio
			int val = audioEndBehavior;
			
			// With a fill essence and a single frame between marks, the chosen text is ignored and
			// video hold is forced. Unrecognized text falls back to audio follows video.
			if (getVideoBody().getFillEssence() != null && videoBody.getDurationBetweenMarks() == 1){
				log.info("force Audio End Behavior to Video Holds until audio ends");
				val = Clip.MISMATCH_VIDEO_HOLD;
			}
			else if ("Audio follows Video".equals(value)) {
				val = Clip.MISMATCH_AUDIO_FOLLOWS_VIDEO;
			}
			else if ("Video holds until Audio ends".equals(value)) {
				val = Clip.MISMATCH_VIDEO_HOLD;
			}
			else {
				val = Clip.MISMATCH_AUDIO_FOLLOWS_VIDEO;
			}
			setAudioEndBehavior(val);
		}

		// -------------Audio section----------------
		else if(node == "Audio essence") {
			// -- Audio Element Body
			if (value instanceof AudioEssence && ((AudioEssence)value).toString().equals("---")) {
				// "---" clears the audio. Any other value must be an AudioEssence, or the cast
				// below throws ClassCastException.
				setAudioBodyEssence(null);
			}
			else {
				setAudioBodyEssence(((AudioEssence) value).getUID());
				//-- If the video is holding then the audio needs to follow end behavior
				if (videoBody.getKeyEssence() != null && videoBody.getDurationBetweenMarks() == 1){
					log.info("force Audio End Behavior to Video Holds until audio ends");
					setAudioEndBehavior(Clip.MISMATCH_VIDEO_HOLD);
				}
			}
		}
		else {
			return;
		}

		// -----
		try {
			// Reached only for a handled node. dirty was cleared on entry, so commit() stores the
			// clip only when this edit marked it dirty. A change pending from before the call is
			// not committed here.
			commit();
		}
		catch (Exception e) {
			log.error("setValueAt - Error committing clip", e);
		}
	}


	//---------------------------------------------------------------------------------------------------
	//---- TREE MODEL
	//---------------------------------------------------------------------------------------------------
	/**
	 * Add a TreeModelListener object to the tree model
	 */
	public void addTreeModelListener(TreeModelListener mtl) {
		listenerList.add(TreeModelListener.class, mtl);
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Get the node at childIndex for sensed parent
	 */
	public Object getChild(Object parent, int childIndex) {
		// Index 6 and any larger index return audioBody. The order here must match the indices
		// used by getChildCount and the editors.
		if (parent == getRoot()) {
			switch (childIndex) {
			case 0:
				return "Clip name";
			case 1:
				return "Video Duration";
			case 2:
				return "Video Format";
			case 3:
				return "AFD insertion";
			case 4:
				return imagePosition;
			case 5:
				return videoBody;
			default:
				return audioBody;
			}
		}
		else if (parent == imagePosition) {
			switch (childIndex) {
			case 0:
				return "X Offset";
			case 1:
				return "Y Offset";
			}
		}
		else if (parent == videoBody) {
			switch (childIndex) {
			case 0:
				return "In/Out Frame Markers";
			case 1:
				return "Video essence Output#1";
			case 2:
				return "Video essence Output#2";
			case 3:
				return "Hold first duration";
			case 4:
				return "Fade-in duration";
			case 5:
				return "Hold last duration";
			case 6:
				return "Fade-out duration";
			case 7:
				return "Play count";
			case 8:
				return "V joint";
			}
		}
		else if (parent == audioBody) {
			switch (childIndex) {
			case 0:
				return "Audio essence";
			case 1:
				return "Audio End behavior";
			}
		}

		//-----
		log.error("getChild - OOPS! node=" + parent + ", index=" + childIndex);
		return null;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Get the number of direct children of the given node.
	 */
	public int getChildCount(Object parent) {
		
		if (log.isDebugEnabled())
			log.debug("getChildCount - " + parent);

		//-----
		if (parent == getRoot()) {
			// Must stay in step with getChild: 7 root children, 2 under the image position, 9
			// under the video body, and 2 under the audio element.
			return 7;
		}

		//-----
		else if (parent == imagePosition) {
			return 2;
		}

		//-----
		else if (parent == videoBody) {
			return 9;
		}

		//-----
		else if (parent == audioBody) {
			return 2;
		}

		//-----
		else {
			return 0;
		}
	}

	public VideoEssence getZipEssence() {
		return zipEssence;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * To help the tree view, we set the root object to be this actual object.
	 */
	public Object getRoot() {
		return this;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Get the index of the given child below the parent; always 0.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		log.info("getIndexOfChild - " + parent + " child " + child);

		//-----
		return 0;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Indicates whether the given node being a child of parent is a leaf.
	 */
	public boolean isLeaf(Object node) {
		
		//-----
		boolean b = getChildCount(node) == 0;

		//-----
		if (log.isDebugEnabled())
			log.debug("isLeaf - " + node + "? " + b);

		//-----
		return b;
	}

	//---------------------------------------------------------------------------------------------------
	/**
	 * Remove a TreeModelListener from the tree model
	 */
	public void removeTreeModelListener(TreeModelListener mtl) {
		listenerList.remove(TreeModelListener.class, mtl);
	}

	//---------------------------------------------------------------------------------------------------
	public void valueForPathChanged(TreePath path, Object value) {
		log.debug("valueForPathChanged - path: " + path + "; value: " + value);
	}

	//---------------------------------------------------------------------------------------------------
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices,
			Object[] children)
	{
		//-----
		Object[] listeners = listenerList.getListenerList(); // Guaranteed to
															// return a
															// non-null array
		TreeModelEvent e = null;

		//-----
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// The listener array holds class/listener pairs, hence the step of 2 and the i + 1
			// lookup. The event is built once, for the first matching listener.
			if (listeners[i] == TreeModelListener.class) {
				if (e == null) {
					e = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------
	protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices,
			Object[] children)
	{
		//-----
		Object[] listeners = listenerList.getListenerList();
		TreeModelEvent e = null;

		//-----
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null) {
					e = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------
	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices,
			Object[] children)
	{
		//-----
		Object[] listeners = listenerList.getListenerList(); // Guaranteed to
																// return a
																// non-null array
		TreeModelEvent e = null;

		//-----
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null) {
					e = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices,
			Object[] children)
	{
		//-----
		Object[] listeners = listenerList.getListenerList(); // Guaranteed to
																// return a
																// non-null array
		TreeModelEvent e = null;

		//-----
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				if (e == null) {
					e = new TreeModelEvent(source, path, childIndices, children);
				}
				((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
			}
		}
	}

	//---------------------------------------------------------------------------------------------------
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	//---------------------------------------------------------------------------------------------------
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}


	//===========================================================================================


	//---------------------------------------------------------------------------------------------------
	/**
	 * 
	 * @param nb
	 * @param defaultValue
	 * @return the parsed value, or defaultValue if nb cannot be parsed
	 */
	public final static int parseInt(String nb, int defaultValue) {
		try {
			// A null or non-numeric nb throws NumberFormatException, which returns defaultValue.
			return Integer.parseInt(nb);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}


	//---------------------------------------------------------------------------------------------------
	public static class LoopEditor extends  JSpinner.NumberEditor {

		private static final long serialVersionUID = 1L;
		
		private 	JSpinner	spinner;
		private 	String zeroString = "Continous Play";
		private 	String otherStringSuffix = " times";

		//--------------------------------------------------------------------------------------------------------------------------
		public  LoopEditor(JSpinner spinner,String otherStringSuffix,String zeroString) {
			this(spinner);
			this.otherStringSuffix= otherStringSuffix;
			this.zeroString = zeroString;	
			// The chained constructor registers the change listener. The text is refreshed here
			// once the strings are set.
			stateChanged(null);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		@Override
		public void stateChanged(ChangeEvent e) {
			int i= (Integer) spinner.getValue();
			
			String s="";
			// Zero shows "0 " followed by zeroString. Any other value shows the number with the
			// suffix, so 3 gives "3 times".
			if (i==0) s="0 "+zeroString; else s=i+otherStringSuffix;
			
			getTextField().setText(s);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		public Object getEditorValue() {
			return U.getCharDec(getTextField().getValue().toString());
		}

		//--------------------------------------------------------------------------------------------------------------------------
		@Override
		public void commitEdit() throws ParseException {
			super.commitEdit();
			spinner.setValue(getEditorValue());
			stateChanged(null);
		}
		
		//--------------------------------------------------------------------------------------------------------------------------
		public void setEditorValue(int i) {
			spinner.setValue(i);
			stateChanged(null);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		@Override
		public JSpinner getSpinner() {
			return spinner;
		}
 
		//--------------------------------------------------------------------------------------------------------------------------
		public LoopEditor(JSpinner spinner) {
			super(spinner);
			this.spinner = spinner;

			// Registered on the spinner so the text is rewritten after each value change.
			spinner.addChangeListener(this);
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------

	/**
	 * The ImagePosition is a set of values that defines the place in the
	 * screen where the video will be displayed.
	 *
	 */
	public class ImagePosition {
		//---
		private int	positionX1;
		private int	positionY1;
		private int	positionX2;
		private int	positionY2;
		
		//--------------------------------------------------------------------------------------------------------------------------
		public ImagePosition() {
			//-----
			positionX1 = 0;
			positionY1 = 0;
			positionX2 = 0;
			positionY2 = 0;
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * @return The X position in pixel of the up-left corner of the video
		 */
		public int getPositionX1() {
			return positionX1;
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Sets the X position of the up-left corner of the video
		 * 
		 * @param positionX1
		 *            The X position in pixel
		 */
		public void setPositionX1(int positionX1) {
			// The position setters fire through the clip's PropertyChangeSupport but never set
			// dirty; setValueAt does that itself.
			int old = this.positionX1;
			this.positionX1 = positionX1;
			pcs.firePropertyChange("positionX1",old,positionX1);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * @return The Y position in pixel of the up-left corner of the video
		 */
		public int getPositionY1() {
			return positionY1;
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Sets the Y position of the up-left corner of the video
		 * 
		 * @param positionY1
		 *            The Y position in pixel
		 */
		public void setPositionY1(int positionY1) {
			int old = this.positionY1;
			this.positionY1 = positionY1;
			pcs.firePropertyChange("positionY1",old,positionY1);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Not loaded or saved with the clip
		 */
		public int getPositionX2() {
			return positionX2;
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Not loaded or saved with the clip
		 */
		public void setPositionX2(int x2) {
			int old = this.positionX2;
			this.positionX2 = x2;
			pcs.firePropertyChange("positionX2",old,x2);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Not loaded or saved with the clip
		 */
		public int getPositionY2() {
			return positionY2;
		}

		//--------------------------------------------------------------------------------------------------------------------------
		/**
		 * Not loaded or saved with the clip
		 */
		public void setPositionY2(int y2) {
			int old = this.positionY2;
			this.positionY2 = y2;
			pcs.firePropertyChange("positionY2",old,y2);
		}

		//--------------------------------------------------------------------------------------------------------------------------
		public void load(Properties properties) {
			//-----
			positionX1 = Integer.parseInt(properties.getProperty("FILL_POSITION_X", "0"));
			// Both fields are assigned directly rather than through the setters, so loading fires
			// no property events.
			positionY1 = Integer.parseInt(properties.getProperty("FILL_POSITION_Y", "0"));
		}
		
		//--------------------------------------------------------------------------------------------------------------------------
		public void save(Properties properties) {
			
			//-----
			properties.setProperty("FILL_POSITION_X", ""+positionX1);
			properties.setProperty("FILL_POSITION_Y", ""+positionY1);
		}
		
		//Used to display something in the JTree
		public String toString(){
			return "Image Position";
		}
	}

	//-----

	/**
	 * The AudioElement of this Clip. This element stores the audio
	 * essence included in this clip.
	 */
	public class AudioElement {
		/** for display purpose */
		private AudioEssence		essence;
		/** Raw value of the AUDIO property */
		public String 				bodyUIDProperty = ""; // init to ""
		/**
		 * -1 means no audio essence. hasAudioEssence, save and setAudioBodyEssence all rely on
		 * this value.
		 */
		public Integer bodyUID = -1; // init to none

		//-----
		public String toString() {
			return "Audio";
		}

		//-----
		public String getName() {
			if(essence == null) {
				return "---";
			}
			return essence.toString();
		}

		//-----
		public void load(Properties properties){

			//-- Reset essence
			essence = null;

			//-- Get the UID
			bodyUIDProperty = properties.getProperty("AUDIO");
			
			// A missing or empty AUDIO property means no audio (-1). A non-numeric value makes new
			// Integer throw NumberFormatException. A negative value is kept, but no essence is
			// looked up for it. The mismatch value is parsed with the current behavior as default,
			// and a negative result becomes MISMATCH_VIDEO_HOLD.
			if( (bodyUIDProperty==null) || bodyUIDProperty.equalsIgnoreCase("")){
				//-- No audio for this clip system
				essence = null;
				bodyUID = -1;
			}
			else{
				bodyUID = new Integer(bodyUIDProperty);
				if( bodyUID.intValue() >= 0 )
					essence = DataManager.getInstance().getAudioEssence(bodyUID);
				
				if(essence != null){
					essence.addPropertyChangeListener("audio", new PropertyChangeListener() {
						public void propertyChange(PropertyChangeEvent evt) {
							AudioEssence tmpEssence = essence;
							// setAudioBodyEssence ignores the UID already set, so it is cleared
							// first. This fires two audioEssenceBody events and marks the clip
							// dirty. The listener is added on each load that resolves an essence.
							setAudioBodyEssence(null);
							setAudioBodyEssence(tmpEssence.getUID());
						}
					});
				}
			}

			//-- Get the end-of-loop behavior of the video (compared to the audio)
			audioEndBehavior = parseInt(properties.getProperty("AUDIO_VIDEO_LENGTH_MISMATCH"), audioEndBehavior);
			// if a negative behavior is set, use video hold
			if(audioEndBehavior < 0) 
				audioEndBehavior = MISMATCH_VIDEO_HOLD;
		}

		//-----
		public void save(Properties properties)
		{
			// With no audio, both AUDIO and AUDIO_VIDEO_LENGTH_MISMATCH are written empty. On
			// load, the empty AUDIO gives -1, and the empty mismatch value fails parseInt, which
			// leaves audioEndBehavior unchanged.
			String sUid="";
			String sBeh="";
			if ( audioBody.bodyUID != -1)
			{
				sUid=String.valueOf(audioBody.bodyUID);
				sBeh=String.valueOf(Clip.this.audioEndBehavior);
			}
			properties.setProperty("AUDIO",sUid);
			properties.setProperty("AUDIO_VIDEO_LENGTH_MISMATCH",sBeh);
		}
	}

	@Override
	public String getAttributeFileExtension() {
		return Clip.fileExtension;
	}

	@Override
	public List<String> getAllFileExtensionAssociated() {
		return fileExtensionAssociated;
	}

	@Override
	public String getFolder() {
		return null;
	}

	@Override
	public Properties getNewProperties() {
		//-----
		Properties properties = new Properties();

		//-----
		properties.setProperty("VERSION", "100");
		properties.setProperty("NAME", name);
		
		videoBody.save(properties,"BODY");

		// The doubling and the halving after saving go through the setters. Listeners therefore
		// see two positionX1 and two positionY1 events, with the doubled value in between. dirty
		// is not touched.
		if (videoBody.getFormatNumber() == 0 || videoBody.getFormat().getFormat() == 1)
		{
			imagePosition.setPositionX1(imagePosition.getPositionX1()*2);
			imagePosition.setPositionY1(imagePosition.getPositionY1()*2);
		}
		imagePosition.save(properties);
		if (videoBody.getFormatNumber() == 0 || videoBody.getFormat().getFormat() == 1)
		{
			imagePosition.setPositionX1(imagePosition.getPositionX1()/2);
			imagePosition.setPositionY1(imagePosition.getPositionY1()/2);
		}
		
		// Saving restamps lastModified with the current time; the file holds it in seconds.
		lastModified = System.currentTimeMillis();
		properties.setProperty("DATE",String.valueOf(lastModified/1000));
		properties.setProperty("CHECKSUM",String.valueOf(checksum));
		properties.setProperty("OVERALL_DURATION",String.valueOf(getOverallDuration()));
		properties.setProperty("BODY_LOOP",String.valueOf(bodyLoop));

		//-----
		properties.setProperty("VIDEO_FILL_START_POSITION", String.valueOf(fileMarkers[0]));
		properties.setProperty("VIDEO_FILL_STOP_POSITION", String.valueOf(fileMarkers[1]));
		properties.setProperty("VIDEO_KEY_START_POSITION", String.valueOf(fileMarkers[2]));
		properties.setProperty("VIDEO_KEY_STOP_POSITION", String.valueOf(fileMarkers[3]));
		
		audioBody.save(properties);

		//-----
		return properties;
	}

    
}
