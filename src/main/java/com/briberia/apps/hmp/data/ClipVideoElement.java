package com.briberia.apps.hmp.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Equivalent to the concept of Body+key.
 * 
 *
 *
 */
public class ClipVideoElement implements VideoProperty {

	static private final Logger log = Logger.getLogger(ClipVideoElement.class);
	/** Body uid - (or <i>fill</i>) */
	private int bodyUID = -1;
	/** Body key uid (or <i>key</i>) */
	private int bodyKeyUID = -1;
	/**
	 * start and stop are inclusive frame indices into the fill essence; holds, fades and the V
	 * joint are frame counts.
	 */
	private int stop = 0;
	private int start = 0;
	private int holdFirst = 0;
	private int holdLast = 0;
	private int fadeIn = 0;
	private int fadeOut = 0;
	private int bodyVJoint = 0;
	
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);


	public ClipVideoElement() {
		super();
	}

	public VideoFormat getFormat() {
		VideoEssence bodyEssence = getFillEssence();
		if(bodyEssence!=null){
			return bodyEssence.getFormat();
		}
		return VideoFormat.getUnknownFormat();
		
	}

	public int getFormatNumber() {
		return getFormat().getFormat();
	}
	
	
	
	
	public VideoFormat getKeyFormat() {
		VideoEssence keyEssence = getKeyEssence();
		if(keyEssence!=null){
			return keyEssence.getFormat();
		}
		return VideoFormat.getUnknownFormat();
	}

	/**
	 * Get the *total* duration or the duration of clip element.
	 *  
	 * @return
	 */
	public int getEssenceDuration() {
		VideoEssence bodyEssence = getFillEssence();
		return (bodyEssence != null) ? bodyEssence.getDuration() : 0;
	}

	
	/**
	 * Get the duration between the start and stop mark. (duration of the trimmed clip element)
	 * @return
	 */
	public int getDurationBetweenMarks() {
		// stop & start are index based, so add 1
		return (getStop() - getStart()) + 1;
	}

	/** 
	 * Update the various values when the clip duration changes.
	 * Fades and the V joint are clamped to the new duration.
	 */
	public void updateValuesOnDurationChange(){

		// The trimmed length is rounded down to even before halving, e.g. marks 0 to 10 give 11
		// frames, then 10, then 5. Values are only lowered here, never raised.
		int duration = getDurationBetweenMarks();
		if(duration % 2 != 0){
			duration--;
		}
		int halfDuration = duration/2;

		int fadeInMax = halfDuration + holdFirst;
		int fadeOutMax = halfDuration + holdLast;
		int vJointMax = halfDuration;
		
		if(getFadeIn() > fadeInMax){
			setFadeIn(fadeInMax);
		}
		if(getFadeOut() > fadeOutMax){
			setFadeOut(fadeOutMax);
		}
		if(getBodyVJoint() > vJointMax){
			setBodyVJoint(vJointMax);
		}
	}

	/**
	 * Total duration of the body portion, including the hold times.
	 * @param loopCount
	 * @return total duration of the clip Element in frame
	 */
	public int getTotalDuration(int loopCount){
		// Uses the full essence length, not the trimmed one, e.g. 100 frames, 2 loops and holds of
		// 10 and 5 give 215.
		return (getEssenceDuration() * loopCount) + holdFirst + holdLast;
	}
	
	/**
	 * Get total post edit duration.
	 * Does not take into account transition between elements.
	 * @param loopCount
	 * @return
	 */
	public int getOverallDuration(int loopCount){
		// Trimmed length, e.g. start 10 and stop 59 give 50 frames; with 3 loops and holds of 10
		// and 5 that is 165.
		int postEditDuration = ((getStop() - getStart())+1);
		return (postEditDuration * loopCount) + holdFirst + holdLast;
	}

	public double getFieldRate() {
		VideoEssence bodyEssence = getFillEssence();
		// Without a fill essence, 59.94 fields per second and interlaced scan are assumed, giving
		// a frame rate of 29.97.
		return (bodyEssence != null) ? bodyEssence.getFieldRate() : 59.94;
	}
	
	public double getFrameRate() {
		VideoEssence bodyEssence = getFillEssence();
		return (bodyEssence != null) ? bodyEssence.getFrameRate() : getFieldRate()/getFieldsPerFrame();
	}


	/**
	 * Reads one element's values under keys built from elementName, e.g. "VIDEO_BODY" and
	 * "BODY_HOLD_FIRST". Missing or unparsable values keep the current field, except the UIDs,
	 * which fall back to -1.
	 */
	public void load(Properties props, String elementName){

		String strFill = props.getProperty("VIDEO_" + elementName, "");
		String strKey = props.getProperty("KEY_" + elementName, "");

		try{
			bodyUID = new Integer(strFill);
		}catch(Exception e){
			// ignore and set to -1. Bad or missing value should not be blocking.
			bodyUID =-1; 
		}

		try{
			bodyKeyUID = new Integer(strKey);

		}catch(Exception e){
			// ignore and set to -1. Bad or missing value should not be blocking.
			bodyKeyUID = -1; 
		}



		holdFirst = parseInt(props.getProperty(elementName + "_HOLD_FIRST"), holdFirst);
		holdLast = parseInt(props.getProperty(elementName + "_HOLD_LAST"), holdLast);

		fadeIn = parseInt(props.getProperty(elementName + "_FADE_IN"), fadeIn);
		fadeOut = parseInt(props.getProperty(elementName + "_FADE_OUT"), fadeOut);

		start = parseInt(props.getProperty("VIDEO_" + elementName + "_START"), start);
		// bodyUID is assigned above before this lookup, so the default stop is the fill essence's
		// last frame index, e.g. 300 frames give 299, or -1 when there is no essence.
		VideoEssence bodyEssence = getFillEssence();
		int duration = (bodyEssence != null) ? bodyEssence.getDuration(): 0;
		stop = parseInt(props.getProperty("VIDEO_" + elementName + "_STOP"), duration-1);

		// BODY_V_JOINT has no element prefix, so every element loaded from the same Properties
		// reads the same value.
		bodyVJoint = parseInt(props.getProperty("BODY_V_JOINT"), bodyVJoint);
	}

	


	public void save(Properties props, String elementName){

		if(log.isDebugEnabled()){
			log.debug("save<"+bodyUID+"> - ");
		}

		//We expect an empty Properties to be filled.
		VideoEssence bodyEssence = getFillEssence();
		// Essence keys are written only when the UID resolves to an essence; holds, fades and the
		// V joint are always written.
		if(bodyEssence != null){
			props.setProperty("VIDEO_" + elementName, String.valueOf(bodyEssence.getUID()));
			// DURATION is the trimmed length. The key is written with the fill's start and stop,
			// since one pair of marks covers both.
			props.setProperty("VIDEO_" + elementName + "_DURATION", String.valueOf(getDurationBetweenMarks()));
			props.setProperty("VIDEO_" + elementName + "_START", String.valueOf(start));
			props.setProperty("VIDEO_" + elementName + "_STOP", String.valueOf(stop));
			
			// Format keys are written only for the element named "BODY".
			if("BODY".equals(elementName)){
				props.setProperty("VIDEO_FORMAT",
						String.valueOf(bodyEssence.getFormat().getCardOutputFormat()));
			}
		}

		
		VideoEssence keyEssence = getKeyEssence();
		if(keyEssence != null){
			props.setProperty("KEY_" + elementName, String.valueOf(keyEssence.getUID()));
			props.setProperty("KEY_" + elementName + "_DURATION", String.valueOf(getDurationBetweenMarks()));
			props.setProperty("KEY_" + elementName + "_START", String.valueOf(start));
			props.setProperty("KEY_" + elementName + "_STOP", String.valueOf(stop));
			
			if("BODY".equals(elementName)){
				props.setProperty("KEY_FORMAT",
						String.valueOf(keyEssence.getFormat().getCardOutputFormat()));
			}
		}

		// hold
		props.setProperty(elementName + "_HOLD_FIRST", String.valueOf(holdFirst));
		props.setProperty(elementName + "_HOLD_LAST", String.valueOf(holdLast));
		
		// fade
		props.setProperty(elementName + "_FADE_IN", String.valueOf(fadeIn));
		props.setProperty(elementName + "_FADE_OUT", String.valueOf(fadeOut));

		// V joint
		props.setProperty("BODY_V_JOINT", String.valueOf(bodyVJoint));
	}

	public int getFieldsPerFrame(){
		return isInterlaced()? 2:1;
	}

	/**
	 * Get interlaced property by looking at the FillEssence
	 * @return
	 */
	public boolean isInterlaced(){
		VideoEssence bodyEssence = getFillEssence();
		return bodyEssence != null ? bodyEssence.isInterlaced() : true;
	}


	/**
	 * Returns defaultValue for null or non-numeric input instead of throwing.
	 */
	public static final int parseInt(String num, int defaultValue){
		int res = defaultValue;
		try{
			res = Integer.parseInt(num);
		}catch(Exception e){	
			//ignore			
		}				
		return res;
	}

	/**
	 * @return the uid
	 */
	public Integer getBodyUID() {
		return bodyUID;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setBodyUID(Integer uid) {
		// null maps to -1, the unset value.
		if(uid == null){
			this.bodyUID = -1;
		}else{
			this.bodyUID = uid;
		}
	}

	/**
	 * @return the keyUid
	 */
	public Integer getBodyKeyUID() {
		return bodyKeyUID;
	}

	/**
	 * @param keyUid the keyUid to set
	 */
	public void setBodyKeyUID(Integer keyUid) {
		if(keyUid == null){
			this.bodyKeyUID = -1;
		}else{
			this.bodyKeyUID = keyUid;
		}
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @param start the start to set
	 */
	public void setStart(int start) {

		if(log.isDebugEnabled()){
			log.debug("setStart<"+bodyUID+"> - " + start);
		}
		
		// No range check against the other mark or the essence length;
		// updateValuesOnDurationChange re-clamps the fades and the V joint.
		if(start != this.start){
			int oldStart = this.start;
			this.start = start;
			pcs.firePropertyChange("start", oldStart, this.start);
		}
		
	}
	
	

	/**
	 * @return the stop
	 */
	public int getStop() {
		return stop;
	}

	/**
	 * Set stop mark.
	 * @param stop the stop to set
	 */
	public void setStop(int stop) {

		if(log.isDebugEnabled()){
			log.debug("setStop<"+bodyUID+"> - " + stop);
		}

		if(stop != this.stop){
			int oldStop = this.stop;
			this.stop = stop;
			pcs.firePropertyChange("stop", oldStop, this.stop);
		}
		
	}


	/**
	 * @return the bodyVJoint
	 */
	public int getBodyVJoint() {
		return bodyVJoint;
	}

	/**
	 * @param bodyVJoint the bodyVJoint to set
	 */
	public void setBodyVJoint(int bodyVJoint) {
		if(log.isDebugEnabled()){
			log.debug("setBodyVJoint<"+bodyUID+"> - " + bodyVJoint);
		}
		int prevVJoint = this.bodyVJoint;
		// Not clamped here; only updateValuesOnDurationChange limits it to half the trimmed
		// length.
		this.bodyVJoint = bodyVJoint;
		pcs.firePropertyChange("bodyVJoint", prevVJoint, bodyVJoint);
	}

	/**
	 * @return the fadeIn
	 */
	public int getFadeIn() {
		return fadeIn;
	}

	/**
	 * Set the fade in value. If the fade value is too big, it is set to half the
	 * duration between marks plus the hold first frames.
	 * 
	 * @param fadeIn the fadeIn to set
	 */
	public void setFadeIn(int fadeIn) {

		if(log.isDebugEnabled()){
			log.debug("setFadeIn<"+bodyUID+"> - " + fadeIn);
		}
		
		if(fadeIn < 0){
			fadeIn = 0;
		}
		
		int fadeMax;
		
		//We need to take into account the fact that fade in can begin between 
		//	holdFirst frames and half the duration plus holdFirst frames
		//So that the fade can be evenly distributed before and after the V joint.
		fadeMax = (getDurationBetweenMarks()/2);
		// e.g. marks 0 to 9 give 10 frames, so half is 5; with holdFirst 3 the cap is 8.
		fadeMax += getHoldFirst();
		fadeIn = Math.min(fadeIn, fadeMax);
		
		int prevFadeIn = this.fadeIn;
		this.fadeIn = fadeIn;
		pcs.firePropertyChange("fadeIn", prevFadeIn, fadeIn);
	}

	/**
	 * @return the fadeOut
	 */
	public int getFadeOut() {
		return fadeOut;
	}

	/**
	 * Set the fade out value. If the fade value is too big, it is set to half the
	 * duration between marks plus the hold last frames.
	 * 
	 * @param fadeOut the fadeOut to set
	 */
	public void setFadeOut(int fadeOut) {

		if(log.isDebugEnabled()){
			log.debug("setFadeOut<"+bodyUID+"> - " + fadeOut);
		}

		if(fadeOut<0){
			fadeOut = 0;
		}
		
		int fadeMax;
		
		//We need to take into account the fact that fade out can begin between 
		//	holdLast frames and half the duration plus holdLast frames
		//So that the fade can be evenly distributed before and after the V joint.
		fadeMax = (getDurationBetweenMarks()/2);
		fadeMax += getHoldLast();
		fadeOut = Math.min(fadeOut, fadeMax);
		
		int prevFadeOut = this.fadeOut;
		this.fadeOut = fadeOut;
		pcs.firePropertyChange("fadeOut", prevFadeOut, fadeOut);
	}

	/**
	 * @return the holdFirst
	 */
	public int getHoldFirst() {
		return holdFirst;
	}

	/**
	 * @param holdFirst the holdFirst to set
	 */
	public void setHoldFirst(int holdFirst) {

		if(log.isDebugEnabled()){
			log.debug("setHoldFirst<"+bodyUID+"> - " + holdFirst);
		}

		if(holdFirst < 0){
			holdFirst = 0;
		}
		
		int prevHoldFirst = this.holdFirst;
		// The hold is stored before the fade is re-clamped because the cap depends on it, and the
		// fadeIn event fires before the holdFirst event. Shrinking the hold can cut the fade;
		// growing it back does not restore it.
		this.holdFirst = holdFirst;

		//Ensure constraint of fade in when hold is modified
		setFadeIn(fadeIn);
		
		pcs.firePropertyChange("holdFirst", prevHoldFirst, holdFirst);
	}

	/**
	 * @return the holdLast
	 */
	public int getHoldLast() {
		return holdLast;
	}

	/**
	 * @param holdLast the holdLast to set
	 */
	public void setHoldLast(int holdLast) {

		if(log.isDebugEnabled()){
			log.debug("setHoldLast<"+bodyUID+"> - " + holdLast);
		}

		if(holdLast < 0){
			holdLast = 0;
		}
		
		int prevHoldLast = this.holdLast;
		this.holdLast = holdLast;

		//Ensure constraint of fade out when hold is modified
		setFadeOut(fadeOut);
		
		pcs.firePropertyChange("holdLast", prevHoldLast, holdLast);
	}	

	@Override
	public String toString() {
		return "Body";
	}
	
	
	public void addPropertyChangeListener(PropertyChangeListener l){
		pcs.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l){
		pcs.removePropertyChangeListener(l);
	}

	/**
	 * Return the fill essence.
	 * Example body fill essence could be in 1080i 16/9. 
	 * 
	 * 
	 * @return
	 */
	public VideoEssence getFillEssence() {
		// Looked up through DataManager on every call, so the result follows whatever bodyUID
		// currently holds.
		return DataManager.getInstance().getVideoEssence(bodyUID);
	}


	/**
	 * Key essence
	 * 
	 * @return
	 */
	public VideoEssence getKeyEssence() {
		return DataManager.getInstance().getVideoEssence(bodyKeyUID);
	}

}
