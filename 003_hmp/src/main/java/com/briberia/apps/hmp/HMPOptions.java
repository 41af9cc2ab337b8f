/*
 * Declares a single compile-time flag, STILL_FREEZE_MODE, fixed to false.
 */
package com.briberia.apps.hmp;

public interface HMPOptions {
	
	final static boolean STILL_FREEZE_MODE = false;
	

}
