/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The parameter descriptions of a service (the type of MTDensiteCardService2.parameters): a raw table whose
 * get returns the MTParameter stored under the key.
 */
package com.briberia.densite.core.services;

import com.briberia.icontrol.service.MTParameter;
import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public class ParamTable extends Hashtable {
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized MTParameter get(Object key) {
		return (MTParameter) super.get(key);
	}
}
