/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The audio-meter (RALM) module of a service: keeps the meter configuration of the card (bytes 0..3 one per
 * meter: bit 7 on, low nibble the channel pair; byte 4 the refresh rate), publishes it as the meter parameters
 * (IC_StringKeys.METER_ENABLED[i]: 0 off, n = channel pair n-1; "aMeter_freq") and sends their changes to the
 * card through its owner. No streaming: the meter levels are only kept.
 */
package com.briberia.module.ralm;

import com.briberia.icontrol.service.IC_StringKeys;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.module.api.GenericParamInterface;
import com.briberia.module.ralm.interfaces.RALMClassOwner;
import java.util.Map;

import org.apache.log4j.Logger;

public class RALMClass implements GenericParamInterface {
	private static final Logger log = Logger.getLogger(RALMClass.class);

	private static final String FREQ_KEY = "aMeter_freq";

	private RALMClassOwner owner;
	/** null until the card has sent its configuration */
	private byte[] config;
	private byte[] levels;
	private String[] audioTokens;
	private int videoFormat = -1;

	public RALMClass(RALMClassOwner owner) {
		this.owner = owner;
	}

	/** Takes the meter configuration the card reports (0x10A1, 5 bytes) and publishes the meter parameters. */
	public boolean processMessage(int unused, byte[] m, Map<String, MTParameter> exMap) {
		if (m.length < 5) {
			return false;
		}
		config = new byte[5];
		System.arraycopy(m, 0, config, 0, 5);
		for (int i = 0; i < 4; i++) {
			exMap.put(IC_StringKeys.METER_ENABLED[i], new MTParameter(Integer.valueOf(meterValue(config[i])), 1, true, 2));
		}
		exMap.put(FREQ_KEY, new MTParameter(Integer.valueOf(config[4]), 1, true, 2));
		return true;
	}

	private static int meterValue(byte b) {
		return (b & 0x80) != 0 ? (b & 0x0F) + 1 : 0;
	}

	/** Meter levels sent by the card: kept only. */
	public void almData(byte[] data) {
		levels = data;
	}

	/** The meter configuration of the card (5 bytes), or null before it is known. */
	public byte[] getMeterConfigBytes() {
		return config;
	}

	public void setAudioTokens(String[] tokens) {
		audioTokens = tokens;
	}

	/** Handles the meter parameters; false for any other key. */
	public boolean setParam(Object paramID, String type, Object value) {
		int idx = -1;
		for (int i = 0; i < 4; i++) {
			if (IC_StringKeys.METER_ENABLED[i].equals(paramID)) {
				idx = i;
			}
		}
		if (idx < 0 && !FREQ_KEY.equals(paramID)) {
			return false;
		}
		if (config == null || !(value instanceof Integer)) {
			log.warn("setParam - " + paramID + "=" + value + " ignored: meter configuration unknown or not a number");
			return true;
		}
		int v = ((Integer) value).intValue();
		byte[] newConfig = config.clone();
		if (idx >= 0) {
			newConfig[idx] = v <= 0 ? 0 : (byte) (0x80 | ((v - 1) & 0x0F));
		}
		else {
			newConfig[4] = (byte) v;
		}
		owner.setRALMCommand(this, newConfig, (String) paramID);
		return true;
	}

	public void setRefreshRates(int fast, int medium, int slow) {
		log.debug("setRefreshRates - " + fast + ", " + medium + ", " + slow);
	}

	public void setVideoFormat(int format) {
		videoFormat = format;
	}

	/** The module keeps nothing in the persistent data. */
	public void processPostInit(Map<String, Integer> savedData) {
		log.debug("processPostInit - tokens " + (audioTokens == null ? 0 : audioTokens.length) + ", format " + videoFormat);
	}

	public void cleanUp() {
		owner = null;
		levels = null;
	}
}
