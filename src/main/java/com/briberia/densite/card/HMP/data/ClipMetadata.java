/*
 * Records which of five kinds of metadata a clip carries (AFD, Dolby, timecode, closed captions,
 * NameDropper). The flags are set once by the constructor and read only through boolean getters.
 * Being Serializable, it can be written out and restored whole.
 */
package com.briberia.densite.card.HMP.data;

import java.io.Serializable;

public class ClipMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean         afdPresence;			      // AFD
	private boolean			dolbyMetadataPresence;  // Dolby Metadata
	private boolean			timecodePresence;		    // Timecode
	private boolean			closedCapPresence; 	 	  // CLosedCaption
	private boolean			nameDropperPresence;	  // NameDropper

	/**
	 * Arguments map in order to afd, dolby, timecode, closed caption and NameDropper, so callers
	 * must keep this order, since swapping two booleans still compiles.
	 */
	public ClipMetadata(boolean afd, boolean dolby, boolean tc, boolean cc, boolean nd)
	{
		afdPresence = afd;
		dolbyMetadataPresence = dolby;
		timecodePresence = tc;
		closedCapPresence = cc;
		nameDropperPresence = nd;
	}
	
	public boolean isAfdPresence() {
		return afdPresence;
	}

	public boolean isDolbyMetadataPresence() {
		return dolbyMetadataPresence;
	}

	public boolean isTimecodePresence() {
		return timecodePresence;
	}

	public boolean isClosedCapPresence() {
		return closedCapPresence;
	}

	public boolean isNameDropperPresence() {
		return nameDropperPresence;
	}

}
