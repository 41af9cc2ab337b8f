/*
 * A blocking FIFO queue shared between threads through its monitor. send appends an element and
 * wakes one waiting reader, and get removes the oldest element, waiting while the queue is empty.
 * After close, send throws Closed, and get throws Closed only once the remaining elements are
 * drained.
 */
package com.briberia.apps.hmp.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class MTQueue implements MTReader, MTWriter
{
	protected List		elements;
	private boolean		closed;
	
	/**
	 * Waits with no time limit, and after close still hands out the elements left in the queue.
	 */
	public final synchronized Object get() throws InterruptedException, Closed
	{
			try
			{
				while (elements.size() <= 0)
				{
					if(closed)
					{
						throw new Closed();
					}
					wait();
				}
				return elements.remove (0);
			}
			catch (NoSuchElementException e)
			{
				throw new Error ("Internal error (com.briberia.icontrol.tools.MTQueue)");
			}
	}
	
	/**
	 * With a timeout of 500 and nothing sent, returns null after about 500 ms. A timeout of 0
	 * waits until notified, like get(). A close during the wait throws Closed.
	 */
	public final synchronized Object get (int timeout_msec) throws InterruptedException, Closed
	{
			try
			{
				do
				{
					if (elements.size() > 0)
					{
						return elements.remove (0);
					}
					if (closed)
					{
						throw new Closed();
					}
					wait (timeout_msec);
					if (timeout_msec == 0)
					{
						continue;
					}
					if (elements.size() <= 0 && !closed)
					{
						return null;
					}
				} while(closed == false);
				throw new Closed();
			}
			catch (NoSuchElementException e)
			{
				throw new Error ("Internal error (com.briberia.icontrol.tools.MTQueue)");
			}
	}
	
	public final synchronized boolean isEmpty()
	{
		return (elements.size() <= 0);
	}
	
	public final synchronized boolean is_empty()
	{
		return isEmpty();
	}

	public final synchronized void send (Object o) throws Closed
	{
		if(closed)
		{
			throw new Closed();
		}
		elements.add (o);
		// notify wakes one reader for one new element; close uses notifyAll so that every waiter
		// sees the flag.
		notify();
	}
	
	public synchronized int size()
	{
		return elements.size();
	}
	
	public synchronized void clear()
	{
		elements.clear();
	}
	
	public synchronized void close()
	{
		closed = true;
		notifyAll();
	}
	
	public MTQueue()
	{
		elements = new ArrayList(500);
		closed = false;
	}
	
	public class Closed extends RuntimeException
	{
		private static final long	serialVersionUID	= 2655147502940280030L;

		private Closed()
		{
			super("Tried to access closed MTQueue");
		}
	}
}
