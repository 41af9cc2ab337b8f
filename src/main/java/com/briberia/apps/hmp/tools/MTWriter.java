/*
 * Write side of a channel, handing one object to readers.
 */
package com.briberia.apps.hmp.tools;

public interface MTWriter {


	public void send(Object ob);
}
