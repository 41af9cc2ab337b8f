/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Listener of MSB relation changes; only passed through here.
 */
package com.briberia.module.msb.relation;

public interface MSBRelationListener {
}
