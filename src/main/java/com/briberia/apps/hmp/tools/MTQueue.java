/*
 * Unbounded first-in, first-out queue that passes objects between threads. send appends an element
 * and wakes one waiting reader; get removes the oldest element, blocking while the queue is empty.
 * close refuses further sends and wakes all readers. Readers still drain what remains and get
 * Closed only once the queue is empty.
 */
package com.briberia.apps.hmp.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;


public class MTQueue implements MTReader, MTWriter {

	protected List<Object> elements;

	private boolean closed;

	public MTQueue() {
		super();
		elements = new ArrayList<Object>(500);
		closed = false;
	}


	/**
	 * The loop re-checks after every wake-up, including spurious ones.
	 */
	public final synchronized Object get() throws InterruptedException, Closed {
		try {
			while (elements.size() <= 0) {
				if (closed)
					throw new Closed();
				wait();
			}
			return elements.remove(0);
		}
		catch (NoSuchElementException e) {
			throw new Error("Internal error (com.briberia.icontrol.tools.MTQueue)");
		}
	}


	/**
	 * time is in milliseconds per wait, and 0 waits without limit. If a timed wait leaves the
	 * queue empty and open, the call returns null, even when woken early.
	 */
	public final synchronized Object get(int time) throws InterruptedException, Closed {
		try {
			while (true) {
				if (elements.size() > 0)
					return elements.remove(0);
				if (closed)
					throw new Closed();
				wait(time);
				if (time != 0 && elements.size() <= 0 && !closed)
					return null;
			}
		}
		catch (NoSuchElementException e) {
			throw new Error("Internal error (com.briberia.icontrol.tools.MTQueue)");
		}
	}


	public final synchronized boolean isEmpty() {
		return (elements.size() <= 0);
	}


	public final synchronized boolean is_empty() {
		return isEmpty();
	}


	public final synchronized void send(Object ob) throws Closed {
		if (closed)
			throw new Closed();
		elements.add(ob);
		// A single notify is enough because each send adds exactly one element.
		notify();
	}

	public synchronized int size() {
		return elements.size();
	}

	public synchronized void clear() {
		elements.clear();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public class Closed extends RuntimeException {
		private static final long serialVersionUID = 2655147502940280030L;

		private Closed() {
			super("Tried to access closed MTQueue");
		}
	}
}
