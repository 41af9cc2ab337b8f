package com.briberia.apps.hmp;

/**
 * This interface contains just a set of boolean constants used to turn on and off certain
 * application features during compile time.
 * 
 */
public interface HMPOptions
{
	/**
	 * These constants are inlined where used, so recompile every dependent class after changing
	 * one.
	 */
	public static final boolean COMCAST = false;
	
	public static final boolean STILL_FREEZE_MODE = true;
	
	public static final boolean USE_KEYBOARD_SHORCUT_FOR_OPERATION = false;
}
