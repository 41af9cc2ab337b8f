/*
 * Base for media whose details arrive later: setProperties stores the received properties, marks
 * them received, then runs the subclass hook retrieveInfoDone.
 */
package com.briberia.densite.card.HMP.internal.tools;

import java.util.Properties;

public abstract class AbstractMedia {
	
	private boolean isInfoReceived = false;
	
	protected Properties prop;
	
	public boolean isInfoReceived() {
		return isInfoReceived;
	}

	public void setProperties(Properties prop) {
		this.prop = prop;
		isInfoReceived = true;
		retrieveInfoDone();
	}

	public abstract void retrieveInfo();
	
	protected abstract void retrieveInfoDone();
}
