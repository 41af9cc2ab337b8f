/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The service a thumbnail module works for.
 */
package com.briberia.module.thumbnail.interfaces;

import com.briberia.module.api.GenericParamInterface;
import java.util.Map;

@SuppressWarnings("rawtypes")
public interface ThumbnailClassOwner {
	/** Sends the thumbnail configuration (5 bytes) to the card. */
	void setThumbnailCommand(GenericParamInterface source, byte[] data, String key);

	void saveThumbnailData(GenericParamInterface source, Map map);
}
