/*
 * Holds shared string constants naming essence properties; VideoEssence implements this interface,
 * so it inherits them as its own constants.
 */
package com.briberia.apps.hmp.data;

public interface VideoProperty {

    public final static String BODY_LOOP = "bodyLoop";
    public final static String BODY_V_JOINT = "bodyVJoint";
    public final static String FADE_OUT = "fadeOut";
    public final static String FADE_IN = "fadeIn";
    public final static String HOLD_FIRST = "holdFirst";
    public final static String HOLD_LAST = "holdLast";
    public final static String NAME = "name";
    public final static String STOP = "stop";
    public final static String START = "start";

}
