/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Audio option keys: the plug-in's interface extends it but uses none of its constants.
 */
package com.briberia.densite.coreconstants;

public interface AudioOption_KEYS {
}
