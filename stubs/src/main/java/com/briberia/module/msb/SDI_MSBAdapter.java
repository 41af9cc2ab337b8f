/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The MSB adapter of an SDI card service: keeps the relation command, listener and status it is given.
 * There is no MSB here: nothing is sent anywhere.
 */
package com.briberia.module.msb;

import com.briberia.densite.core.services.DensiteCardData;
import com.briberia.icontrol.service.PersistentData;
import com.briberia.module.msb.api.MSBAdapterParent;
import com.briberia.module.msb.relation.MSBRelationListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class SDI_MSBAdapter {
	private static final Logger log = Logger.getLogger(SDI_MSBAdapter.class);

	private final MSBAdapterParent parent;
	private DensiteCardData data;
	private MSBRelationCommand command;
	private final MSBRelationData relationData = new MSBRelationData();
	private MSBRelationListener listener;
	private boolean statusError;

	public SDI_MSBAdapter(MSBAdapterParent parent) {
		this.parent = parent;
	}

	public void setData(DensiteCardData data) {
		this.data = data;
	}

	public void initializeParameters(String name, String model, String device) {
		log.debug("initializeParameters - " + name + ", " + model + ", " + device + " for " + parent);
	}

	public void initAdapter() {
		log.debug("initAdapter - " + data.token);
	}

	/** Records whether the service's reference is in error (mismatch or no lock). */
	public void signalStatusChanged(boolean error) {
		if (error != statusError) {
			statusError = error;
			log.info("MSB status of " + data.token + (error ? ": error" : ": ok"));
		}
	}

	public HashMap setMSBRelationCommand(MSBRelationCommand command) {
		this.command = command;
		return new HashMap();
	}

	public MSBRelationCommand getMSBRelationCommand(Map params) {
		return command;
	}

	public MSBRelationData getMSBRelationData() {
		return relationData;
	}

	public void setRelationListener(MSBRelationListener listener) {
		this.listener = listener;
	}

	public String getToken() {
		return data.token;
	}

	public boolean isPersistenceRequired() {
		return false;
	}

	public void writeServiceAttributes(PersistentData state) {
		log.debug("writeServiceAttributes - nothing to write");
	}

	public void cleanUp() {
		listener = null;
		command = null;
	}
}
