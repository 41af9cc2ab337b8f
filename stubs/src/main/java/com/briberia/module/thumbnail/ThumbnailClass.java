/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The thumbnail module of a service: keeps the thumbnail configuration of the card (5 bytes: on/off, size,
 * quality, refresh rate, source), publishes it as "vThumb_M", "vThumb_F", "vThumb_Q", "vThumb_R", "vThumb_S" and
 * sends their changes to the card through its owner. No streaming: JPEG data from the card is only kept.
 */
package com.briberia.module.thumbnail;

import com.briberia.icontrol.service.MTParameter;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.thumbnail.interfaces.ThumbnailClassOwner;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ThumbnailClass implements GenericParamInterface {
	private static final Logger log = Logger.getLogger(ThumbnailClass.class);

	private static final String[] KEYS = { "vThumb_M", "vThumb_F", "vThumb_Q", "vThumb_R", "vThumb_S" };
	private static final String TAKE_CONTROL_KEY = "dTakeStreamCtrl";

	private ThumbnailClassOwner owner;
	/** null until the card has sent its configuration */
	private byte[] config;
	private byte[] jpegData;
	private String token;
	private int videoFormat = -1;

	public ThumbnailClass(ThumbnailClassOwner owner) {
		this.owner = owner;
	}

	/** Takes the thumbnail configuration the card reports (0x1001, 5 bytes) and publishes the thumbnail parameters. */
	public boolean processMessage(int unused, byte[] m, Map exMap) {
		if (m.length < 5) {
			return false;
		}
		config = Arrays.copyOf(m, 5);
		for (int i = 0; i < KEYS.length; i++) {
			exMap.put(KEYS[i], new MTParameter(Integer.valueOf(config[i]), 1, true, 2));
		}
		return true;
	}

	/** The thumbnail configuration of the card (5 bytes), or null before it is known. */
	public byte[] getThumbnailConfigBytes() {
		return config;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** JPEG data sent by the card: kept only. */
	public void setData(byte[] data) {
		jpegData = data;
	}

	/** Handles the thumbnail parameters and the streaming-control request; false for any other key. */
	public boolean setParam(Object paramID, String type, Object value) {
		if (TAKE_CONTROL_KEY.equals(paramID)) {
			log.info("setParam - streaming control request " + value + " for " + token + ": no streaming here");
			return true;
		}
		int idx = Arrays.asList(KEYS).indexOf(paramID);
		if (idx < 0) {
			return false;
		}
		if (config == null || !(value instanceof Integer)) {
			log.warn("setParam - " + paramID + "=" + value + " ignored: thumbnail configuration unknown or not a number");
			return true;
		}
		byte[] newConfig = config.clone();
		newConfig[idx] = ((Integer) value).byteValue();
		owner.setThumbnailCommand(this, newConfig, (String) paramID);
		return true;
	}

	public void setVideoFormat(int format, int unused) {
		videoFormat = format;
	}

	/** The module keeps nothing in the persistent data. */
	public void processPostInit(Map<String, Integer> savedData) {
		log.debug("processPostInit - " + token + ", format " + videoFormat);
	}

	public void cleanUp() {
		owner = null;
		jpegData = null;
	}
}
