/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A host module that handles some of a service's parameters (RALMClass, ThumbnailClass); it identifies the
 * module in the calls to its owner.
 */
package com.briberia.module.api;

public interface GenericParamInterface {
}
