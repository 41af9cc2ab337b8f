/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * A consumer of raw data; only used as a type.
 */
package com.briberia.streaming.tools;

public interface MTRawDataConsumer {
}
