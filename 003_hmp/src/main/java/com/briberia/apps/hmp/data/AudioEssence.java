package com.briberia.apps.hmp.data;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Audio essence whose attributes are kept in a ".aat" file next to the ".wav" in the "audio"
 * folder. Instances order by uid.
 */
public class AudioEssence 
	implements Comparable<AudioEssence>, HMPObjectInterface
{
	private static final Logger log=Logger.getLogger( AudioEssence.class);

	private static final String fileExtension = ".aat";
	private static final String fileFolder 	 = "audio";
	private static final List<String> fileExtensionAssociated = new ArrayList<String>();
	


	static {
		fileExtensionAssociated.add(fileExtension);
		fileExtensionAssociated.add(".wav");
	}

	/**
	 * Indexed by VideoFormat.getFormat(). Each entry is a frame rate times 100, so 2997 means
	 * 29.97 frames per second.
	 */
	static int[] audio_frate = {2997, 2500, 2997, 2500, 5994, 5000, 2997, 2500, 5994, 5000};
	
	private int uid;
	private Set<Clip> clips = new HashSet<Clip>();
	private boolean dirty = false;
	public Boolean isSelected=false;

	private ImageCache.SmartImage audioThumb = ImageManager.audioThumb;
	
	//--------------------------------------------------------------------
	// Properties
	private boolean isCorrupted=false;
	
	private String 		filename;		//! the file name: 					"audio.wav" (without the path)
	private int 		version;
	private long 		fileSize;
	private float		duration;
	private int			channelCount;
	private long		lastModified;
	private String		description;
	private String pcmConfig="0";
	private String linked_essence="";
	
	//----WAVE File Properties

	int     riff_ChunkID;     /* RIFF_ID */
	int		riff_ChunkSize; /* DWORD   size of file in bytes starting here*/
	int		riff_Format;    /* WAVE_ID */

	int     fmt_ChunkID;    /* fmt_ID */
	int    	fmt_ChunkSize; /* DWORD   size of chunkk in bytes starting here */
	int fmt_AudioFormat;  /* int   1 = PCM, 2 = MNG, G723_ADPCM, G721_ADPCM,
             0x0040 = G721_ADPCM, 0x0050 = MPEG */
	int fmt_NumChannels;  /* int   (1) mono or (2) stereo or more  1-255 */
	int    fmt_SampleRate; /* DWORD   frequency of sample ie. 11025, 22050, or 44100 */
	int    fmt_ByteRate;   /* DWORD   SampleRate * NumChannels * BitsPerSample/8 */
	int fmt_BlockAlign;   /* int   NumChannels * BitsPerSample/8 */
	int fmt_BitsPerSample;
	
	int 	fmt_ext_Size;						// Size of wExtra area. Always 22.
	int 	fmt_ext_ValidBitsPerSample;			//number of actual valid bits. Usually == wBitsPerSample
	int 	fmt_ext_ChannelMask;				//Specific Channel Information Usualy == 0
	byte[]	fmt_ext_SubFormat;					//Format GUID. 16 byte array representing a UUID.
	
	int     fact_ChunkID;     	/* RIFF_ID */
	int		fact_ckSize; 		/* DWORD   size of file in bytes starting here*/
	int fact_SampleLength;  	//	number of samples of the mono stream

	int     data_ChunkID; 		/* DATA_ID = 'data' */
	int     data_ChunkSize; 	/* DWORD   compressed data length in bytes */



	//------------------------------------------------------------------
	// Property change listeners
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	//--- thumbnails
	ImageCache.SmartImage Thumbnail = null;
	ImageIcon smallThumbnail = null;

	/**
	 * A null thumb falls back to the shared audio icon. The small copy is 55 pixels high and keeps
	 * the aspect ratio: a 100x75 icon gives 100*55/75 = 73, so it is 73x55. A zero icon height
	 * would divide by zero.
	 */
	public void setThumbnail(ImageCache.SmartImage thumb){
		Thumbnail = thumb;
		if(Thumbnail == null){
			Thumbnail = audioThumb;
		}
		int h = Thumbnail.getIconHeight();
		int w = Thumbnail.getIconWidth();
		smallThumbnail = new ImageIcon(Thumbnail.getImage().getScaledInstance(w*55/h, 55, Image.SCALE_SMOOTH));
	}

	public ImageCache.SmartImage getThumbnail(){
		if(Thumbnail == null){
			setThumbnail(audioThumb);
		}
		return Thumbnail;
	}

	public ImageIcon getSmallThumbnail(){
		return smallThumbnail;
	}


	public String getLinked_essence() {
		return linked_essence;
	}

	/**
	 * Creates a new wav essence
	 * @param _uid
	 */
	public AudioEssence(int _uid){
		setUID(_uid);
		filename    = _uid + ".wav";
		setThumbnail(audioThumb);
		dirty = true;

	}
	
	public int getFormatNumber(){
		return 0; //always PCM (0) for .wav files
	}
	
	public String getFormatString(){
		return "Wave";
	}
	
	/**
	 * Creates the essence from its attribute properties
	 * @param _uid
	 */
	public AudioEssence(Properties prop, int _uid){
		setUID(_uid);
		loadProperties(prop);
		setThumbnail(audioThumb);

	}


	/**
	 * VERSION, FILE_SIZE, NB_CHANNELS and DATE are required; a missing one throws
	 * NumberFormatException. DATE is stored in seconds and kept here in milliseconds. A missing
	 * LINKED_ESSENCE becomes "", which hasLinkedEssence relies on.
	 */
	public void loadProperties(Properties prop){


		log.debug( "loadProperties");

		filename    = prop.getProperty("NAME");
		version     = Integer.parseInt( prop.getProperty("VERSION") );
		fileSize    = Long.parseLong( prop.getProperty("FILE_SIZE") );
		duration    = Float.parseFloat( prop.getProperty("DURATION", "0.00"));
		channelCount= Integer.parseInt( prop.getProperty("NB_CHANNELS") );
		lastModified= Long.parseLong( prop.getProperty("DATE") ) * 1000 ; //(converted from sec to msec)
		description = prop.getProperty("DESCRIPTION");
		pcmConfig	= prop.getProperty("PCM_CONFIG", "");
		linked_essence = prop.getProperty("LINKED_ESSENCE","");
	}

	public boolean hasLinkedEssence() {
		return !linked_essence.equals("");
	}

	/**
	 * Writes this Objects data to the storage in the most generic way. 
	 * @throws Exception 
	 */
	@Override
	public void commit() 
	throws Exception
	{
		// The flag is cleared only after the DataManager commit returns, so a failed commit leaves
		// the essence dirty.
		if(dirty){
			DataManager dm=DataManager.getInstance();
			dm.commit( this );
			dirty=false;
		}

	}

	public void setUID(int _uid){
		uid=_uid;
	}

	public int getUID(){
		return uid;
	}

	public int getChannelCount(){
		return channelCount;
	}

	public void setChannelCount(int channelCount){
		this.channelCount = channelCount;
	}

	public String getDescription(){
		return description;
	}

	public void setDescription(String _description){
		String oldDesc = this.description;
		this.description = _description;
		// Listeners must register for "audioDescription". No event fires when the old and new
		// values are equal and non-null.
		pcs.firePropertyChange("audioDescription", oldDesc, this.description);
	}

	public String getFilename(){
		return filename;	
	}
	
	//todo: check when usage, decide if we show file name here always rather than description
	public String getName(){
		return getDescription();
	}

	public void setFilename(String _filename){
		filename = _filename;
	}

	public long getFileSize(){
		return fileSize;
	}

	public void setFileSize(long _filesize){
		fileSize = _filesize;
	}

	/**
	 * Paths are built from the uid, not from filename.
	 */
	public Vector<String> getFileList(){
		Vector<String> v = new Vector<String>();
		v.add(fileFolder+"/"+ uid +".wav");
		v.add(fileFolder+"/"+ uid +".aat");
		return v;
	}

	public long getLastModified(){
		return lastModified;
	}

	public void setLastModified(long lastModified){
		this.lastModified = lastModified;
	}

	public int getVersion(){
		return version;
	}

	public void setVersion(int version){
		this.version = version;
	}

	/**
	 * Duration of the audio essence in seconds
	 */
	public float getDuration(){
		return duration;
	}
	
	public float getDurationInSeconds(){
		return getDuration();
	}

	/**
	 * Duration of the audio essence in frames, for the given format
	 */
	public int getDurationInFrames(VideoFormat vf){
		// Formats past the end of the table give 0 frames. The result is truncated: 10 s at index
		// 0 is 10*2997/100 = 299.7, so 299 frames.
		int fmt = vf.getFormat();
		int frames = 0;
		float secs = getDuration();
		if(fmt < audio_frate.length){
			frames = (int) (secs * audio_frate[fmt] / 100);
		}
		return frames;
	}

	/**
	 * Duration in seconds
	 * @param duration
	 */
	public void setDuration(float duration){

		this.duration = duration;
	}
	
	/**
	 * 
	 * @return	a representation of the duration of the audio essence
	 */
	public String getDurationDescription(){
		DecimalFormat df = new DecimalFormat ( "0.00" ) ;
		return  df.format ( duration ) + " sec" ; 
	}

	/**
	 * removes a clip from the links list
	 * @param clip
	 */
	public boolean removeClip(Clip clip){
		return this.clips.remove(clip);
	}

	public void clearClips(){
		this.clips.clear();
	}
	
	/**
	 * Returns the DataManager's referenced clips, not the set kept by setClips, removeClip and
	 * clearClips.
	 */
	public Set<Clip> getClips(){
		DataManager dm=DataManager.getInstance();
		return dm.getReferencedClips(this);
	}

	public void setClips(Set<Clip> clips) {
		this.clips = clips;
	}

	@Override
	public String toString() {
		String ret = "---";
		// uids 10000 and -1 are shown as "---".
		if(uid != 10000 && uid != -1){
			ret="["+uid+"] "+this.description;
		}
		return ret;
	}

	/**
	* add a PropertyChangeListener for a specific property
	* @param propertyName
	* @param listener
	*/
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(propertyName, listener);
	}

	/**
	* remove a PropertyChangeListener for a specific property
	* @param propertyName
	* @param listener
	*/
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(propertyName, listener);
	}

	/**
	* add a PropertyChangeListener
	* @param listener
	*/
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	/**
	* remove a PropertyChangeListener
	* @param listener
	*/
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	@Override
	public int compareTo(AudioEssence ae) {
		int ret=-1;
		if(ae==null){
			return ret;
		}
		Integer ourUid=new Integer( getUID() );
		Integer theirUid=new Integer( ae.getUID() );
		ret=ourUid.compareTo( theirUid );
		return ret;
	}

	//TODO_TS: this should be moved inside the DataManager layer
	public boolean isCorrupted() {
		return isCorrupted;
	}

	public void setCorrupted(boolean isCorrupted) {
		this.isCorrupted = isCorrupted;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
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
		return fileFolder;
	}
	
	@Override
	public Properties getNewProperties() {
		// VERSION is always written as "100", whatever the version field holds. This call also
		// sets lastModified to now. DATE is written in seconds, so 12345678 ms becomes "12345". A
		// null description is written as "" because Properties rejects null values.
		Properties metadata = new Properties();
		metadata.setProperty("NAME"				, this.filename );
		metadata.setProperty("VERSION"			, "100");
		metadata.setProperty("FILE_SIZE"		, String.valueOf( fileSize) );
		metadata.setProperty("DURATION"			, String.valueOf( duration) );
		metadata.setProperty("NB_CHANNELS"		, String.valueOf( channelCount) );
		lastModified = System.currentTimeMillis() ;
		metadata.setProperty("DATE"				, String.valueOf( lastModified / 1000) );
		metadata.setProperty("DESCRIPTION"		, description == null ? "" : description) ;
		metadata.setProperty("PCM_CONFIG"		, pcmConfig);
		metadata.setProperty("LINKED_ESSENCE"	, linked_essence);
		
		return metadata;
	}
}
