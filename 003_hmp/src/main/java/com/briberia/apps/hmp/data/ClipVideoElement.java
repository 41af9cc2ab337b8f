/*
 * Models one clip body that points to a fill video essence and an optional key essence by integer
 * UID. Each call resolves the UID again through the DataManager singleton, so the clip holds no
 * essence objects of its own. Format, rate, interlace and essence-duration queries go to the fill
 * essence. When no fill essence is found they fall back to the unknown format, 59.940 fields per
 * second and interlaced. Marks, holds, fades and the joint are read from and written to a
 * Properties map under keys built from the element name, and the setters send change events to
 * registered listeners.
 */
package com.briberia.apps.hmp.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ClipVideoElement implements VideoProperty {
  private final static Logger log = Logger.getLogger(ClipVideoElement.class);

  /**
   * -1 stands for "no essence": load and the UID setters store it for missing, unparsable or null
   * input.
   */
  private int bodyUID = -1;
  private int bodyKeyUID = -1;
  /**
   * Stop and start are inclusive frame marks, so the clip spans stop - start + 1 frames.
   */
  private int stop = 0;
  private int start = 0;
  private int holdFirst = 0;
  private int holdLast = 0;
  private int fadeIn = 0;
  private int fadeOut = 0;
  private int bodyVJoint = 0;

  /**
   * Listeners added here receive the events fired by the start, stop, hold, fade and joint
   * setters.
   */
  private PropertyChangeSupport pcs = new PropertyChangeSupport(this);

  public ClipVideoElement() {
    
  }


  @Override
  public VideoFormat getFormat() {
    VideoEssence videoEssence= getFillEssence();
    if (videoEssence != null) {
      return videoEssence.getFormat();
    } else {
      return VideoFormat.getUnknownFormat();
    }
  }

  @Override
  public int getFormatNumber() {
    return getFormat().getFormat();
  }

  @Override
  public VideoFormat getKeyFormat() {
    VideoEssence keyEssence= getKeyEssence();
    if (keyEssence != null) {
      return keyEssence.getFormat();
    } else {
      return VideoFormat.getUnknownFormat();
    }
  }
  
  @Override
  public int getEssenceDuration() {
    int duration=0;
    VideoEssence fillEssence = getFillEssence();
    
    if(null != fillEssence)
      duration= fillEssence.getDuration();    
    
    return duration;
  }
  
  @Override
  public int getDurationBetweenMarks() {
    // Marks are inclusive: start 10 and stop 19 give 10 frames. A stop below start gives zero or a
    // negative span.
    return getStop() - getStart() +1;
  }

  @Override
  public void updateValuesOnDurationChange() {
    // Rounds the span down to an even number and halves it, so 11 frames and 10 frames both give
    // part = 5.
    int part = getDurationBetweenMarks();
    if (part % 2 != 0) part--;
    part=part/2;
    
    int maxHoldFirst=holdFirst+part;
    int maxHoldLast=holdLast+part;
    int maxVJoint= part;
    
    
    // Each fade may reach its hold plus half the span. With holdFirst 4 and part 5, a fadeIn of 12
    // is cut to 9. The fade setters then clamp again against the same limit.
    if ( getFadeIn() > maxHoldFirst)
      setFadeIn(maxHoldFirst);
    if ( getFadeOut() > maxHoldLast)
      setFadeOut(maxHoldLast);
    if (getBodyVJoint() > maxVJoint)
      setBodyVJoint(maxVJoint);
  }

    @Override
    public int getTotalDuration(int loops) {
        // Counts the whole essence on every loop. getOverallDuration below counts only the marked
        // span.
        return getEssenceDuration()*loops + holdFirst + holdLast;
    }
    
  //total duration of clip with loop
  @Override
  public int getOverallDuration(int loop) {
    // For example, start 0, stop 99, loop 2, holdFirst 5 and holdLast 3 give 100*2 + 8 = 208.
    return (getStop() - getStart() +1)*loop + holdFirst  + holdLast ;
  }
  
  @Override
  public double getFieldRate() {
	  double FR;
	  VideoEssence fillEssence = getFillEssence();
	  
	  if(null!=fillEssence)
		  FR= fillEssence.getFieldRate();
	  else
		  FR= 59.940; // default value
	  
    return FR;
  }
  
  @Override
  public double getFrameRate() {
	  double FR;
	  VideoEssence fillEssence = getFillEssence();
	  
	  if(null!=fillEssence)
		  FR= fillEssence.getFrameRate();
	  else
		  FR= getFieldRate()/getFieldsPerFrame();
	  
    return FR;
  }

  public void load(Properties properties,String elementName) {
    // A missing key yields "", which fails to parse, so the UID becomes -1.
    String video= properties.getProperty("VIDEO_"+elementName,"");
    String key=properties.getProperty("KEY_"+elementName,"");
    try {
      bodyUID = new Integer(video).intValue();
    } catch (Exception e) {
      bodyUID = -1;
    }

    try {
      bodyKeyUID = new Integer(key).intValue();
    } catch (Exception e) {
      bodyKeyUID = -1;
    }
    
    // Holds and fades keep their current values when a key is absent or is not an integer.
    holdFirst = parseInt(properties.getProperty(elementName + "_HOLD_FIRST"), holdFirst);
    holdLast = parseInt(properties.getProperty(elementName + "_HOLD_LAST"), holdLast);
    fadeIn = parseInt(properties.getProperty(elementName + "_FADE_IN"), fadeIn);
    fadeOut = parseInt(properties.getProperty(elementName + "_FADE_OUT"), fadeOut);
    
    start= parseInt(properties.getProperty("VIDEO_"+elementName+"_START"),start);
    
    // The stop mark defaults to the fill essence's last frame (duration - 1), or to -1 when none
    // is found. bodyUID must therefore be loaded before this lookup.
    VideoEssence fillEssence = getFillEssence();
    int endValue = -1;
    if(null != fillEssence)
    	endValue= fillEssence.getDuration()-1;
    
    stop= parseInt(properties.getProperty("VIDEO_"+elementName+"_STOP"),endValue);
    
    // This key is not prefixed with the element name, so every element saved into the same
    // Properties shares it.
    bodyVJoint= parseInt( properties.getProperty("BODY_V_JOINT"), bodyVJoint);
  }

  public void save(Properties properties, String bodyKeymain) {
    if(log.isDebugEnabled())
      log.debug("save<" + bodyUID + "> - ");
    
    VideoEssence fillEssence = getFillEssence();
    // Video keys are written only when the fill essence resolves. DURATION is the inclusive mark
    // span, and VIDEO_FORMAT is written only for the "BODY" element.
    if (fillEssence != null) {
      properties.setProperty("VIDEO_" + bodyKeymain,String.valueOf(fillEssence.getUID()));
      properties.setProperty("VIDEO_" + bodyKeymain + "_DURATION",String.valueOf(getDurationBetweenMarks()));    
      properties.setProperty("VIDEO_" + bodyKeymain + "_START",String.valueOf(start));
      properties.setProperty("VIDEO_" + bodyKeymain + "_STOP",String.valueOf( fillEssence!=null ? stop :0));
      if("BODY".equals(bodyKeymain)) 
        properties.setProperty("VIDEO_FORMAT",String.valueOf(fillEssence.getFormat().getCardOutputFormat()));
    }

    VideoEssence keyEssence = getKeyEssence();
    // The key essence's keys reuse the clip's start, stop and span.
    if (keyEssence != null) {
      properties.setProperty("KEY_" + bodyKeymain,String.valueOf(keyEssence.getUID()));
      properties.setProperty("KEY_" + bodyKeymain + "_DURATION",String.valueOf(getDurationBetweenMarks()));
      properties.setProperty("KEY_" + bodyKeymain + "_START",String.valueOf(start));
      properties.setProperty("KEY_" + bodyKeymain + "_STOP",String.valueOf(keyEssence != null ? stop :0));
      if("BODY".equals(bodyKeymain)) 
        properties.setProperty("KEY_FORMAT",String.valueOf(keyEssence.getFormat().getCardOutputFormat()));
    }

    // Holds, fades and the joint are written whether or not any essence resolves.
    properties.setProperty(bodyKeymain + "_HOLD_FIRST",String.valueOf(holdFirst));
    properties.setProperty(bodyKeymain + "_HOLD_LAST",String.valueOf(holdLast));
    properties.setProperty(bodyKeymain + "_FADE_IN",String.valueOf(fadeIn));
    properties.setProperty(bodyKeymain + "_FADE_OUT",String.valueOf(fadeOut));
    properties.setProperty("BODY_V_JOINT",String.valueOf(bodyVJoint));
  }  
	
  @Override
  public int getFieldsPerFrame(){
    return isInterlaced()?2:1;
  }
  
  @Override
  public boolean isInterlaced() {
    VideoEssence fillEssence = getFillEssence();
    if ( fillEssence != null)
      return fillEssence.isInterlaced();
    // With no fill essence the clip is treated as interlaced.
    return true;
  }

  /**
   * Returns defaultValue for null, empty or non-numeric text, because Integer.parseInt throws in
   * each of those cases.
   */
  public static final int parseInt(String value, int defaultValue) {
    int result = 0;
    try {
      result = Integer.parseInt(value);
    } catch (Exception e) {
      result = defaultValue;
    }
    return result;
  }

  public Integer getBodyUID() {
    return bodyUID;
  }

  /**
   * Null is stored as -1, the "no essence" value.
   */
  public void setBodyUID(Integer bodyEssenceUID) {
    if(bodyEssenceUID == null)
      bodyUID = -1;
    else
      bodyUID = bodyEssenceUID;
  }

  public Integer getBodyKeyUID() {
    return bodyKeyUID;
  }

  public void setBodyKeyUID(Integer bodyKeyEssenceUID) {
    if(bodyKeyEssenceUID == null)
      bodyKeyUID = -1;
    else
      bodyKeyUID = bodyKeyEssenceUID;
  }

  public int getStart() {
    return start;
  }

  public void setStart(int bodyStart) {
    if(log.isDebugEnabled())
      log.debug("setStart<" + bodyUID + "> - " + bodyStart);
    // Fires "start" only when the value actually changes.
    if (bodyStart != start) {
      int old = start;
      start = bodyStart;
      pcs.firePropertyChange("start", old, start);
    }
  }

  public int getStop() {
    return stop;
  }

  public void setStop(int bodyStop) {
    if(log.isDebugEnabled())
      log.debug("setStop<" + bodyUID + "> - " + bodyStop);
    if (bodyStop != stop) {
      int old = stop;
      stop = bodyStop;
      pcs.firePropertyChange("stop", old, stop);
    }
  }

  public int getBodyVJoint() {
    return bodyVJoint;
  }

  public void setBodyVJoint(int vj) {
    if(log.isDebugEnabled())
      log.debug("setBodyVJoint<" + bodyUID + "> - " + vj);
    // No range check is done here. updateValuesOnDurationChange is where the joint is limited to
    // half the span.
    int old = bodyVJoint;
    bodyVJoint = vj;
    pcs.firePropertyChange("bodyVJoint", old, vj);
  }

  public int getFadeIn() {
    return fadeIn;
  }

  public void setFadeIn(int fi) {
    if(log.isDebugEnabled())
      log.debug("setFadeIn<" + bodyUID + "> - " + fi);
    // Negative values become 0, then the value is capped at span/2 + holdFirst. With a span of 11
    // and holdFirst 4 the cap is 9.
    if (fi < 0)
      fi = 0;
    
    fi = Math.min(fi, ((getDurationBetweenMarks() / 2) + getHoldFirst()));
    
    int old = fadeIn;
    fadeIn = fi;
    pcs.firePropertyChange("fadeIn", old, fadeIn);
  }

  public int getFadeOut() {
    return fadeOut;
  }

  
  public void setFadeOut(int fo) {
    if(log.isDebugEnabled())
      log.debug("setFadeOut<" + bodyUID + "> - " + fo);
    if (fo < 0)
      fo = 0;
      
    fo = Math.min(fo, ((getDurationBetweenMarks() / 2) + getHoldLast()));
    
    int old = fadeOut;
    fadeOut = fo;
    pcs.firePropertyChange("fadeOut", old, fadeOut);
  }

  public int getHoldFirst() {
    return holdFirst;
  }

  public void setHoldFirst(int newHoldFirst) {
    if(log.isDebugEnabled())
      log.debug("setHoldFirst<" + bodyUID + "> - " + newHoldFirst);
    if (newHoldFirst < 0)
      newHoldFirst = 0;      
    // holdFirst is stored before setFadeIn runs, so the fade is re-clamped against the new hold.
    // That fadeIn event fires before the holdFirst event.
    int old = holdFirst;
    holdFirst = newHoldFirst;
    //update fadein in order to remain inside body duration + hold first
    setFadeIn(fadeIn);
    pcs.firePropertyChange("holdFirst", old, newHoldFirst);
  }

  public int getHoldLast() {
    return holdLast;
  }

  public void setHoldLast(int newHoldLast) {
    if(log.isDebugEnabled())
      log.debug("setHoldLast<" + bodyUID + "> - " + newHoldLast);
    if (newHoldLast < 0)
      newHoldLast = 0;
    // Same order as setHoldFirst: the hold is stored first so setFadeOut clamps against it.
    int old = holdLast;
    holdLast = newHoldLast;
    //update fadeout in order to remain inside body duration + hold last
    setFadeOut(fadeOut);
    pcs.firePropertyChange("holdLast", old, newHoldLast);
  }

  
  @Override
  public String toString() {
    return "Body";
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }
  
  /**
   * Looked up on every call, so a change to bodyUID takes effect at once.
   */
  public VideoEssence getFillEssence() {
    return DataManager.getInstance().getVideoEssence(bodyUID);
  }

  public VideoEssence getKeyEssence() {
    return DataManager.getInstance().getVideoEssence(bodyKeyUID);
  }
  
}
