/*
 * Models an ordered list of clip UIDs plus its playback settings (name, auto-play, loop count, end
 * behavior, modification time), stored as Properties whose keys CLIP1, CLIP2 and so on hold the
 * play order. It is built either from a Properties set and a UID, or from a Zip64 archive. In the
 * archive case it also builds its own clips and video and audio essences from the archive's
 * entries and links them by UID, without registering them with DataManager. Clip UIDs are turned
 * into Clip objects through the DataManager singleton each time they are read. Setters mark the
 * list dirty and fire property change events, and commit() writes a dirty list through DataManager
 * once.
 */
package com.briberia.apps.hmp.data;

import ch.enterag.utils.zip.EntryInputStream;
import ch.enterag.utils.zip.FileEntry;
import ch.enterag.utils.zip.Zip64File;

import com.briberia.apps.hmp.ImageManager;
import com.briberia.apps.hmp.tools.ImageCache;
import com.briberia.apps.hmp.ui.renderer.ClipCountRenderer;
import com.briberia.apps.hmp.ui.renderer.DateRenderer;
import com.briberia.apps.hmp.ui.renderer.DetailRenderer;
import com.briberia.apps.hmp.ui.renderer.JThumbPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ClipList implements
                      HMPObjectInterface, ClipListProperty,
                      JThumbPanel.IThumbnailRenderer,
                      DetailRenderer.IDetailRenderer,
                      ClipCountRenderer.IClipCountRenderer,
                      DateRenderer.IDateRenderer{

   /**
    * Shared placeholder image that getThumbnail returns when the list has no resolvable first
    * clip.
    */
   static final ImageCache.SmartImage nopreviewThumb = ImageManager.nopreviewThumb;

   private static final String fileExtension = ".clist";
   /**
    * One-element list holding ".clist", filled once by the static block and returned by
    * getAllFileExtensionAssociated.
    */
   private static final List<String> fileExtensionAssociated = new ArrayList<String>();

   static {
      fileExtensionAssociated.add(fileExtension);
   }


   public ClipList() { }

   /**
    * loadParameters appends to clips, which is still empty here, so the list holds exactly the
    * CLIPn entries of the given properties.
    */
   public ClipList(final Properties properties, final int uid) {
      this.setUID(uid);
      loadParameters(properties);
      zipfile = null;
   }

   private String name = "DefaultClipListName";
   private int autoPlay = 0;
   private int loopcnt = 0;
   /**
    * Stays -1 until setUID is called or the archive constructor reads a .clist entry.
    */
   private int uid = -1;
   private AudioEssence audio = null;
   /**
    * Held in milliseconds but stored as whole seconds under DATE, so anything below one second is
    * lost on a save and load round trip.
    */
   private long lastModified = 0;
   /**
    * Play order of clip UIDs, serialized as CLIP1..CLIPn in this order; addClip skips duplicates
    * but loadParameters does not.
    */
   private Vector<Integer> clips = new Vector<Integer>();
   private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
   /**
    * End-behavior codes saved as END_CLIP_BEHAVIOR; getTableDetail shows any code it does not know
    * as holding the last frame.
    */
   public static final int END_BEHAVIOR_BLACK = 0;
   public static final int END_BEHAVIOR_HOLD_LAST_FRAME = 1;
   public static final int END_BEHAVIOR_CUE_FIRST_FRAME = 2;
   public static final int END_BEHAVIOR_DEFAULT = END_BEHAVIOR_HOLD_LAST_FRAME;
   private int endBehavior = END_BEHAVIOR_DEFAULT;
   /**
    * The three zip vectors are filled only by the Zip64File constructor and stay null for lists
    * built any other way.
    */
   private Vector<VideoEssence>zipVideoEssences;
   private Vector<AudioEssence>zipAudioEssences;
   private Vector<Clip>zipClips;
   private Zip64File zipfile = null;


   /**
    * Set by each mutator; commit() writes only while it is set.
    */
   private boolean dirty = false;

   /**
    * Entry names must end in "<uid>.<ext>": the last path segment up to its final dot is parsed as
    * an integer, so "clips/42.clip" gives UID 42, and a non-numeric name throws
    * NumberFormatException.
    */
   public ClipList(final Zip64File zipfile) throws IOException {

      this.zipfile = zipfile;
      this.zipVideoEssences = new Vector<VideoEssence>();
      this.zipAudioEssences = new Vector<AudioEssence>();
      this.zipClips = new Vector<Clip>();


      // BUILD LOCAL CLIPS/ESSENCES LISTS  not added to DataManager hashes
      System.out.println("total number of files: " + this.zipfile.getFileEntries() );
      Iterator<FileEntry> files = this.zipfile.getListFileEntries().iterator();
      Map<Integer,VideoEssence> vessHash = new HashMap<Integer,VideoEssence>();
      Map<Integer,AudioEssence> aessHash = new HashMap<Integer,AudioEssence>();
      Integer uid;
      Properties properties;

      // Entries come in archive order, so a clip can appear before its essences; linking is
      // therefore deferred to the loop after the scan, once both essence maps are complete.
      while(files.hasNext() ) { // get each entry
         properties = new Properties();
         FileEntry element = files.next();
         // The .clist entry sets this list's own attributes and UID; loadParameters appends, so a
         // second .clist entry would add its clips and overwrite name and UID.
         if (element.getName().endsWith(fileExtension) ) { // clip list attributes
            try {
               properties.load( this.zipfile.openEntryInputStream(element.getName()) );
            } catch (IOException e) {
               throw e;
            }
            loadParameters(properties);
            String [] temp = element.getName().split("/");
            String final4path = temp[temp.length-1];

            // "lists/17.clist" splits to "17.clist", then trims to "17" at the last dot.
            final4path = final4path.substring(0,final4path.lastIndexOf('.') );
            uid = Integer.valueOf(final4path);
            this.setUID(uid);

         } else if ( element.getName().endsWith(".clip")) {
            properties.load( this.zipfile.openEntryInputStream(element.getName()) );

            // parse out uid ...
            String [] temp = element.getName().split("/");
            String final4path = temp[temp.length-1];
            final4path = final4path.substring(0,final4path.lastIndexOf('.') );
            uid = Integer.valueOf(final4path);


            // The clip is kept only in zipClips; its essence references are resolved in the
            // linking loop below.
            Clip newClip = new Clip(properties, uid.intValue() );
            // create local clip, note this is not through the data manager hash
            // make link later
            this.zipClips.add(newClip);


         } else if ( element.getName().endsWith(".vat")) {
            properties.load( this.zipfile.openEntryInputStream(element.getName()) );

            // parse out uid ...
            String [] temp = element.getName().split("/");
            String final4path = temp[temp.length-1];
            final4path = final4path.substring(0,final4path.lastIndexOf('.') );
            uid = Integer.valueOf(final4path);

            VideoEssence newEssence = new VideoEssence(properties,uid.intValue() );

            //  Pack Thumbnail is in "video/" + uid + ".jpg"
            //  try read it in ...
            try {
               // The thumbnail is looked up at video/<uid>.jpg no matter which folder the .vat
               // entry was found in.
               EntryInputStream thumbIn = this.zipfile.openEntryInputStream("video/" + newEssence.getUID() + ".jpg"  );
               if (thumbIn != null) {
                  ImageCache.SmartImage thumbnail = ImageCache.readImageFromInputStream( thumbIn, "zip:/video/" + newEssence.getUID() + ".jpg" );
                  newEssence.setThumbnail(thumbnail);
               }
            } catch (Exception e) {
               // thumbnail is optional, ignore read failures
            }
            // add Essence to hash map to hook up with new Clip
            vessHash.put(newEssence.getUID(), newEssence);
            this.zipVideoEssences.add( newEssence);
         } else if ( element.getName().endsWith(".aat")) {
            properties.load( this.zipfile.openEntryInputStream(element.getName()) );
            // parse out uid ... / filename must be <uid>.aat
            String [] temp = element.getName().split("/");
            String final4path = temp[temp.length-1];
            final4path = final4path.substring(0,final4path.lastIndexOf('.') );
            uid = Integer.valueOf(final4path);

            AudioEssence newEssence = new AudioEssence(properties,uid.intValue() );

            // Keyed by UID for the same deferred linking as the video essences.
            aessHash.put(newEssence.getUID(), newEssence); // hook up with new Clip

            this.zipAudioEssences.add(newEssence);
         }
      } // end scanning files

      // now link up the clips with the essences
      for (Clip currClip : zipClips) {
         if (currClip == null) continue;
         // hook up the clips according to bodies, making ready to add to hash later
         Integer vfUID = currClip.getVideoBody().getBodyUID();
         Integer vkUID = currClip.getVideoBody().getBodyKeyUID();
         VideoEssence vfEssence = vessHash.get(vfUID);
         VideoEssence vkEssence = vessHash.get(vkUID);
         AudioEssence auEssence = aessHash.get(currClip.getAudioBodyUID());


         // Only essences found in this archive are linked; a UID with no matching entry leaves
         // that body as the clip's properties loaded it.
         if (vfEssence != null) {
            currClip.getVideoBody().setBodyUID(vfUID);
            currClip.setZipVideoBodyEssence(vfEssence);
            currClip.setThumbnail(vfEssence.getThumbnail());
         }
         if (vkEssence != null) {
            currClip.getVideoBody().setBodyKeyUID(vkUID);
         }
         if (auEssence != null) {
            // Audio is linked by UID only, while the video fill also gets the essence object
            // itself.
            currClip.setAudioBodyEssence(auEssence.getUID());
         }
      }
   }



   @Override
   public Vector<String> getFileList() {
      Vector<String> temp = new Vector<String>();
      temp.add(uid + fileExtension);
      return temp;
   }

   @Override
   public long getLastModified() {
      return this.lastModified;
   }

   /**
    * Missing numeric keys fall back to defaults and malformed ones throw NumberFormatException;
    * NAME becomes null when absent. DATE is seconds, so "1700" becomes 1700000 ms. Clip keys are
    * read from CLIP1 upward and stop at the first missing key or at index 9999, so CLIP1, CLIP2,
    * CLIP4 loads two UIDs.
    */
   public synchronized void loadParameters(final Properties prop) {
      this.name = prop.getProperty("NAME");
      this.lastModified = Long.parseLong(prop.getProperty("DATE", "0")) * 1000;
      this.endBehavior = Integer.parseInt(prop.getProperty("END_CLIP_BEHAVIOR", String.valueOf(END_BEHAVIOR_DEFAULT)));
      this.loopcnt = Integer.valueOf(prop.getProperty("LOOP_COUNT","0"));
      this.autoPlay = Integer.valueOf(prop.getProperty("AUTO_PLAY","0"));


      for( int index = 1; index < 10000; index++){
         String temp = prop.getProperty("CLIP" + index);
         if (temp == null)
            break;
         final int newClipUID = Integer.parseInt(temp);
         this.clips.add(newClipUID);

      }
   }

   /**
    * dirty is cleared only after both the commit and the table-model refresh succeed, so an
    * exception leaves the list dirty and a later commit tries again.
    */
   public synchronized void commit() throws Exception {
      if (dirty) {
         DataManager.getInstance().commit(this);
         DataManager.getInstance().getClipListTableModel().clipListModified(uid);
         dirty = false;
      }
   }

   /**
    * Draws the first clip's thumbnail, scaled to 80 px wide with its aspect ratio kept, onto a
    * transparent 100x75 canvas at the top left. A 720x576 source becomes 80x64, because 80*576 is
    * computed before dividing by 720. Callers must first check that getFirstClip() is non-null, as
    * getThumbnail does.
    */
   public ImageIcon generateThumbnail() {

      BufferedImage bimg = new BufferedImage(100,75,BufferedImage.TYPE_INT_ARGB);
      BufferedImage loadimg = getFirstClip().getThumbnail().getImage();

      int width = loadimg.getWidth();
      int height = loadimg.getHeight();
      Graphics2D g = (Graphics2D) bimg.getGraphics();
      Image im = null;
      im = loadimg.getScaledInstance(80, 80 * height/width, Image.SCALE_SMOOTH);
      g.drawImage(im, 0, 0, new Color(0x00, 0x00, 0x00, 0x00), null);

      return new ImageIcon(bimg);


   }

   /**
    * A list whose first UID resolves to no clip also falls back to the placeholder.
    */
   public ImageIcon getThumbnail() {
      ImageIcon icon = null;
      if (getFirstClip() == null) {
         icon = new ImageIcon( nopreviewThumb.getImage() );
      } else {
         icon = generateThumbnail();
      }

      return icon;
   }

   public int getAutoPlay() {
      return autoPlay;
   }
   /**
    * Clamps to 0 or 1: any positive value stores 1, zero or negative stores 0. The list is marked
    * dirty even when nothing changes; PropertyChangeSupport does not fire when the old and new
    * values are equal.
    */
   public void setAutoPlay(int val){
      this.dirty =true;
      int old = autoPlay;
      if (val > 0 ) {
         autoPlay = 1;
      } else {
         autoPlay = 0;
      }
      pcs.firePropertyChange(AUTOPLAY, old, autoPlay);
   }
   public void setAutoPlay(boolean autoPlay){
      setAutoPlay(autoPlay?1:0);
   }
   public boolean isAutoPlay() {
      return this.autoPlay == 1;
   }

   /**
    * Returns null for an empty list, and also when DataManager has no clip for the first UID.
    */
   public synchronized Clip getFirstClip() {
      if (clips == null || clips.isEmpty() ) {
         return null;
      }

      return DataManager.getInstance().getClip( clips.firstElement().intValue());
   }

   /**
    * Removes the clip and reinserts it one slot earlier. The first-element check means indexOf
    * returns either -1 or at least 1, so index - 1 is a valid position. Example: [5,8,9] with clip
    * 9 has index 2, becomes [5,8], then [5,9,8]. No property change is fired; only the tree order
    * is refreshed.
    */
   public synchronized void moveUp(final Clip clip) {
      if (clip == null)
         return;
      if (clips == null || clips.isEmpty() ) {
         return;
      }
      if (clips.firstElement().intValue() == clip.getUID()) {
         return;
      }

      final int index = clips.indexOf(clip.getUID());
      if (index >= 0) {
         clips.remove(index);
         clips.insertElementAt(clip.getUID(),index - 1);
         dirty = true;
         DataManager.getInstance().updateTreeClipOrder(this);
      }
   }
   /**
    * The last-element check keeps index at most size-2, so index + 1 is still a valid insert
    * position in the shortened list. Example: [5,8,9] with clip 5 becomes [8,9], then [8,5,9].
    */
   public synchronized void moveDown(final Clip clip) {
      if (clip == null)
         return;
      if (clips == null || clips.isEmpty() ) {
         return;
      }
      if (clips.lastElement().intValue() == clip.getUID()) {
         return;
      }
      final int index = clips.indexOf(clip.getUID());
      if (index >= 0) {
         clips.remove(index);
         clips.insertElementAt(clip.getUID(),index + 1);
         dirty = true;
         DataManager.getInstance().updateTreeClipOrder(this);
      }
   }

   /**
    * Iterates a clone, so changes to clips from other threads during the loop do not affect it;
    * UIDs unknown to DataManager are skipped, so the result can be shorter than getClipCount().
    */
   public Vector<Clip> getClipsVector() {
      final Vector<Integer> temp = (Vector<Integer>) clips.clone();
      final Vector<Clip> vect = new Vector<Clip>();


      for (Integer clip_uid : temp) {
         final Clip clip = DataManager.getInstance().getClip(clip_uid);
         if (clip != null)
            vect.add(clip);
      }
      return vect;
   }

   /**
    * Returns the live internal list; changes made through it set no dirty flag and fire no events.
    */
   public List<Integer> getClips() {
      return clips;
   }

   /**
    * Two entries per clip in play order, fill essence first and key essence second.
    */
   public synchronized Vector<VideoEssence> getVideoEssences() {
      Vector<VideoEssence> vect = new Vector<VideoEssence>();
      Iterator<Integer> it = getClips().iterator();

      while (it.hasNext() ) {
         Integer index = it.next();
         Clip c = DataManager.getInstance().getClip(index);
         vect.add(c.getVideoBody().getFillEssence());
         vect.add(c.getVideoBody().getKeyEssence());
      }
      return vect;

   }
   /**
    * One entry per clip, in play order.
    */
   public synchronized Vector<AudioEssence> getAudioEssences() {
      Vector<AudioEssence> vect = new Vector<AudioEssence>();
      Iterator<Integer> it = getClips().iterator();

      while (it.hasNext() ) {
         Integer index = it.next();
         Clip c = DataManager.getInstance().getClip(index.intValue());
         vect.add(c.getAudioBodyEssence());
      }
      return vect;

   }

   /**
    * The owner is set and the list marked dirty even when the UID is already present. ClipAdded
    * always fires, because its old value is null.
    */
   public synchronized void addClip(final Clip clip) {
      if (clip == null) return;
      this.dirty = true;
      clip.clipListOwner = this;
      // don't add the same one twice
      if(!this.clips.contains(clip.getUID())) {
         this.clips.add(clip.getUID());
      }
      pcs.firePropertyChange("ClipAdded", null, clip);
   }

   /**
    * The UID is boxed so that Vector.remove(Object) removes by value rather than remove(int)
    * removing by position. An empty list returns without an event but still becomes dirty.
    */
   public synchronized void removeClip(final Clip clip) {
      this.dirty = true;
      if (this.clips.isEmpty()) {
         return;
      }
      this.clips.remove( new Integer(clip.getUID()) );

      pcs.firePropertyChange("ClipRemoved", null, clip);
   }

   public void setUID(final int uid) {
      this.uid = uid;
   }
   @Override
   public int getUID() {
      return uid;
   }

   /**
    * The tree node is renamed before listeners hear of the change.
    */
   public void setName(final String newName) {
      this.dirty = true;
      final String old = this.name;
      this.name = newName;
      DataManager.getInstance().updateNodeName(this);
      pcs.firePropertyChange("ClipListName", old, this.name);
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public String toString() {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("[");
      buffer.append(getUID());
      buffer.append("] ");
      buffer.append(getName());
      return buffer.toString();
   }

   @Override
   public String getDescription() {
      return toLongString();
   }

   /**
    * HTML sized for a 190-pixel-wide cell.
    */
   public String getDescriptionHTML() {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("<html><table width=190><tr><td>");
      buffer.append('[');
      buffer.append(getUID());
      buffer.append("]<br>");
      buffer.append(getName());
      buffer.append("<br>Elements: ");
      buffer.append(clips.size());
      buffer.append("</td></tr></table></html>");
      return buffer.toString();
   }

   public String toLongString() {
      final StringBuilder buffer = new StringBuilder();
      buffer.append(this.getName());
      buffer.append(" - [");
      buffer.append(getFormatString());
      buffer.append(']');
      return buffer.toString();
   }

   /**
    * Returns -1 when there is no resolvable first clip.
    */
   @Override
   public int getFormatNumber() {
      int format = -1;
      if(getFirstClip() != null) {
         Clip currentClip = getFirstClip();
         if(currentClip != null) {
            format = currentClip.getFormatNumber();
         }
      }
      return format;
   }

   /**
    * Returns "Unknown" when there is no resolvable first clip.
    */
   @Override
   public String getFormatString() {
      String format = "Unknown";
      if(getFirstClip() != null) {
         Clip currentClip = getFirstClip();
         if(currentClip != null) {
            format = currentClip.getFormatString();
         }
      }
      return format;
   }

   /**
    * Only counts above one get a plural, so an empty list reads "0 clip".
    */
   public String getDescriptionLong() {
      final StringBuilder buffer = new StringBuilder();
      buffer.append("<html><table><tr><td><b>");
      buffer.append(getUID());
      buffer.append(" - ");
      buffer.append(getName());
      buffer.append("</b><br>[");
      buffer.append(getFormatString());
      buffer.append("]<br>");
      buffer.append(clips.size());
      buffer.append(" clip");
      if (clips.size() > 1)
         buffer.append("s");
      buffer.append("<br></td></tr></table></html>");
      return buffer.toString();
   }

   public int getEndBehavior() {
      return this.endBehavior;
   }

   /**
    * Any int is accepted without a range check; an unknown code shows as holding the last frame in
    * getTableDetail.
    */
   public void setEndBehavior(final int eb_mode) {
      this.dirty = true;
      final int old = this.endBehavior;
      this.endBehavior = eb_mode;
      pcs.firePropertyChange("endBehavior", old, endBehavior);
   }

   public int getLoopCount() {
      return this.loopcnt;
   }

   /**
    * Values above 9999 are ignored and the old count kept, matching the CLIP index limit used when
    * loading; negative values are accepted. A loop count of 0 is shown as continuous playback.
    */
   public void setLoopCount(final int val) {
      this.dirty = true;
      final int old = this.loopcnt;

      if (val <= 9999)
         this.loopcnt = val;
      pcs.firePropertyChange(LOOP_COUNT, old, loopcnt);
   }
   /**
    * Null unless the list was built from a Zip64File.
    */
   public Vector<Clip> getZipClips() {
      return this.zipClips;
   }
   public Vector<AudioEssence> getZipAudioEssences() {
      return this.zipAudioEssences;
   }
   public Vector<VideoEssence> getZipVideoEssences() {
      return this.zipVideoEssences;
   }
   public void addPropertyChangeListener(final String property, final PropertyChangeListener listener) {
      pcs.addPropertyChangeListener(property, listener);
   }

   public void removePropertyChangeListener(final String property, final PropertyChangeListener listener) {
      pcs.removePropertyChangeListener(property, listener);
   }

   public void addPropertyChangeListener(final PropertyChangeListener listener) {
      pcs.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(final PropertyChangeListener listener) {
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
      return null;
   }
   /**
    * This stamps lastModified with the current time, so calling it changes getLastModified(). CLIP
    * keys are renumbered from 1 in the current order, the reverse of loadParameters; AUDIO_ESSENCE
    * is written only when audio is non-null.
    */
   @Override
   public Properties getNewProperties() {
      this.lastModified = System.currentTimeMillis();

      final Properties properties = new Properties();
      properties.setProperty("VERSION", "100");
      properties.setProperty("NAME", name);
      properties.setProperty("DATE", String.valueOf(this.lastModified / 1000));
      properties.setProperty("LOOP_COUNT", String.valueOf(this.loopcnt));
      properties.setProperty("AUTO_PLAY", String.valueOf(this.autoPlay));
      properties.setProperty("END_CLIP_BEHAVIOR", String.valueOf(this.endBehavior));

      if (audio != null) {
         properties.setProperty("AUDIO_ESSENCE", String.valueOf(audio.getUID()));
      }

      int clipCount = 1;
      for (final Integer cUID : clips) {
         properties.setProperty("CLIP" + clipCount, String.valueOf(cUID));
         clipCount++;
      }

      return properties;
   }

   /**
    * Returns null for an empty list or one whose first UID does not resolve.
    */
   @Override
   public Icon getSmallThumbnail() {
      if(getFirstClip() == null)
         return null;
      return getFirstClip().getSmallThumbnail();
   }

   @Override
   public String getTableDetail() {
      StringBuilder sb = new StringBuilder();
      sb.append("<html><font color=\"black\">");
      sb.append("Name:");
      sb.append(getName());
      sb.append(" [ID:");
      sb.append(getUID());
      sb.append("]<br>");
      sb.append("Clips contained:");
      sb.append(getClips().size());
      sb.append("<br>");
      sb.append("Format:");
      sb.append(getFormatString());
      sb.append("<br>");

      String autoplaySTR = "";

      String loopSTR = "";
      // 0 means play continuously; other counts are shown as loops.
      if (getLoopCount() == 0) {
         loopSTR = "Continous playback";
      } else if (getLoopCount() == 1) {
         loopSTR = "1 loop";
      } else {
         loopSTR = getLoopCount() + " loops";
      }
      sb.append("AutoPlay:");
      sb.append( isAutoPlay() ? "Yes" : "No" );
      sb.append(" - ");
      sb.append(loopSTR);
      sb.append("<br>");

      String endSTR = "";
      // Unknown codes fall through to the hold-last-frame text, the same as END_BEHAVIOR_DEFAULT.
      switch ( getEndBehavior() ) {
         case ClipList.END_BEHAVIOR_BLACK:
            endSTR = "Output black on end";
            break;
         case ClipList.END_BEHAVIOR_CUE_FIRST_FRAME:
            endSTR = "Cue first frame on end";
            break;
         case ClipList.END_BEHAVIOR_HOLD_LAST_FRAME:
         default:
            endSTR = "Hold last frame on end";
            break;
      }
      sb.append( endSTR );

      sb.append("</html>");

      return sb.toString();
   }
   @Override
   public int getClipCount() {
      return this.clips.size();
   }

   @Override
   public Date getLastModifiedDate() {
      return new Date(this.lastModified);
   }

   /**
    * Makes the next commit() write even when no setter has run.
    */
   public void setDirty() {
      this.dirty = true;
   }
}
