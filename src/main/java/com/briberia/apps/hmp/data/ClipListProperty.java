/*
 * Property names that ClipList passes to listeners when its settings change.
 */
package com.briberia.apps.hmp.data;

public interface ClipListProperty {

   static final String AUTOPLAY = "autoplay";
   static final String LOOP_COUNT = "loopCount";
   static final String END_BEHAVIOR = "endBehavior";
}
