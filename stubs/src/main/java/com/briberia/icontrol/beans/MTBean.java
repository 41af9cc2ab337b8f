/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Common part of the beans: a panel bound to a parameter (paramID) and its description (paramIDInfo). It
 * shows what the service publishes for them and sends the user's changes with setParameter(paramID, "SET", value)
 * through the service proxy.
 */
package com.briberia.icontrol.beans;

import com.briberia.icontrol.service.MTChoiceInfo;
import com.briberia.icontrol.service.MTParamInfo;
import com.briberia.icontrol.service.MTParameter;
import com.briberia.icontrol.service.MTServiceProxy;
import com.briberia.icontrol.service.MTSliderInfo;
import com.briberia.icontrol.service.MTStatusInfo;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public abstract class MTBean extends JPanel implements ProxyProcessor {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(MTBean.class);

	protected final JLabel titleLabel = new JLabel();
	private String paramID;
	private String paramIDInfo;
	private MTServiceProxy proxy;
	private Object lastValue;
	/** true while the bean shows a published value, so that its listeners do not send it back */
	protected boolean updating;

	protected MTBean() {
		titleLabel.setFont(MTBeanConstants.fnt10);
	}

	public void setParamID(String paramID) {
		this.paramID = paramID;
	}

	public void setParamIDInfo(String paramIDInfo) {
		this.paramIDInfo = paramIDInfo;
	}

	public void setProxy(MTServiceProxy proxy) {
		this.proxy = proxy;
	}

	/** Cells of the title and of the control: the stand-in beans lay them out by themselves. */
	public void setCellsForComponents(int titleCells, int componentCells) {
	}

	public void processParameter(String id, Object value) {
		if (!(value instanceof MTParameter)) {
			return;
		}
		MTParameter p = (MTParameter) value;
		updating = true;
		try {
			if (id.equals(paramIDInfo)) {
				setEnabled(p.isEnabled());
				showInfo(p.getValue());
				if (lastValue != null) {
					showValue(lastValue);
				}
			}
			else if (id.equals(paramID)) {
				lastValue = p.getValue();
				showValue(lastValue);
			}
		}
		finally {
			updating = false;
		}
	}

	/** Shows a new description (MTChoiceInfo, MTStatusInfo, MTSliderInfo or MTParamInfo). */
	protected abstract void showInfo(Object info);

	protected abstract void showValue(Object value);

	protected void send(Object value) {
		if (updating || proxy == null) {
			return;
		}
		try {
			proxy.setParameter(paramID, "SET", value);
		}
		catch (Exception e) {
			log.error("send - " + paramID + "=" + value, e);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
	}

	protected static String infoName(Object info) {
		if (info instanceof MTChoiceInfo) {
			return ((MTChoiceInfo) info).name;
		}
		if (info instanceof MTStatusInfo) {
			return ((MTStatusInfo) info).name;
		}
		if (info instanceof MTSliderInfo) {
			return ((MTSliderInfo) info).name;
		}
		if (info instanceof MTParamInfo) {
			return ((MTParamInfo) info).name;
		}
		return null;
	}
}
