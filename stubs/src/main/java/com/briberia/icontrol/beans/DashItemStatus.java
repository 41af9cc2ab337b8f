/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A dashboard item showing a status parameter: its description's name and the text of its current state.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTStatus;
import com.briberia.icontrol.service.MTStatusInfo;
import java.awt.Color;

public class DashItemStatus implements DashItemInterface, ProxyProcessor {
	private final String paramID;
	private final String paramIDInfo;
	private MTStatusInfo info;
	private Object value;

	/** iconId: the host's icon of the item; the stand-in shows text only. */
	public DashItemStatus(String paramID, String paramIDInfo, int iconId) {
		this.paramID = paramID;
		this.paramIDInfo = paramIDInfo;
	}

	public void processParameter(String id, Object v) {
		if (!(v instanceof MTParameter)) {
			return;
		}
		Object val = ((MTParameter) v).getValue();
		if (id.equals(paramIDInfo) && val instanceof MTStatusInfo) {
			info = (MTStatusInfo) val;
		}
		else if (id.equals(paramID)) {
			value = val;
		}
	}

	private MTStatus status() {
		if (value instanceof Integer && info != null && info.status != null) {
			int i = ((Integer) value).intValue();
			if (i >= 0 && i < info.status.length) {
				return info.status[i];
			}
		}
		return null;
	}

	public String getDashText() {
		String name = info != null && info.name != null ? info.name : paramID;
		MTStatus s = status();
		return name + ": " + (s != null ? s.message : value == null ? "-" : String.valueOf(value));
	}

	public Color getDashColor() {
		MTStatus s = status();
		return MTBeanConstants.levelColor(s == null ? -1 : s.level);
	}
}
