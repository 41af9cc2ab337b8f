/*
 * Read side of a blocking channel, returning the next object.
 */
package com.briberia.apps.hmp.tools;


public interface MTReader {


	public Object get() throws InterruptedException;
}
