/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * The service an SDI_MSBAdapter works for.
 */
package com.briberia.module.msb.api;

public interface MSBAdapterParent {
}
