/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A service that can hand raw data to consumers; the plug-in implements it and nothing calls it here.
 */
package com.briberia.streaming.tools;

public interface MTRawDataProducer {
}
