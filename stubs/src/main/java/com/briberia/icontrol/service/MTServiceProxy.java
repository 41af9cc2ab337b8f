/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The panel's view of its service (the type of MTGenericPanel.proxy): the parameters the service has published,
 * by key, and the way back to the service for the panel's requests. A program playing the host feeds it with
 * update(...) (e.g. from MTDensiteCardService2.addStateListener) and gives it a ParameterSetter that hands the
 * requests to the service (e.g. to MTDensiteCardService2.setParameter).
 */
package com.briberia.icontrol.service;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class MTServiceProxy {
	private static final Logger log = Logger.getLogger(MTServiceProxy.class);

	public interface ParameterSetter {
		void setParameter(String paramID, String type, Object value) throws Exception;
	}

	private final Map<String, Object> values = new HashMap<String, Object>();
	private final List<Consumer<Map<String, Object>>> listeners = new CopyOnWriteArrayList<Consumer<Map<String, Object>>>();
	private ParameterSetter setter;

	/** The last value published for paramID (an MTParameter), or null. */
	public Object getParameter(String paramID) throws RemoteException {
		synchronized (values) {
			return values.get(paramID);
		}
	}

	/** A copy of all the parameters published so far. */
	public Map<String, Object> getParameters() {
		synchronized (values) {
			return new HashMap<String, Object>(values);
		}
	}

	/** Records parameters published by the service and hands them to the listeners. */
	public void update(Map<String, Object> changes) {
		synchronized (values) {
			values.putAll(changes);
		}
		for (Consumer<Map<String, Object>> l : listeners) {
			l.accept(changes);
		}
	}

	public void addListener(Consumer<Map<String, Object>> listener) {
		listeners.add(listener);
	}

	public void removeListener(Consumer<Map<String, Object>> listener) {
		listeners.remove(listener);
	}

	public void setParameterSetter(ParameterSetter setter) {
		this.setter = setter;
	}

	/** A request of the panel ("SET", "INC", "DEC") for the service. */
	public void setParameter(String paramID, String type, Object value) throws Exception {
		if (setter == null) {
			log.warn("setParameter - no service for " + paramID + "=" + value);
			return;
		}
		setter.setParameter(paramID, type, value);
	}
}
