/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The service an audio-meter (RALM) module works for.
 */
package com.briberia.module.ralm.interfaces;

import com.briberia.module.api.GenericParamInterface;
import java.util.Map;

@SuppressWarnings("rawtypes")
public interface RALMClassOwner {
	/** Sends the meter configuration (4 channel bytes, then the refresh-rate byte) to the card. */
	void setRALMCommand(GenericParamInterface source, byte[] data, String key);

	void saveRALMData(GenericParamInterface source, Map map);
}
