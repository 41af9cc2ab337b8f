/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 */
package com.briberia.module.msb.relation;

import com.briberia.module.msb.MSBRelationCommand;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public interface MSBRelationInterface {
	HashMap setMSBRelationCommand(MSBRelationCommand command);
}
