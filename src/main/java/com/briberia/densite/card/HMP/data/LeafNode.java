/*
 * Pairs an integer id with a name in a serializable node whose public fields stay writable after
 * construction.
 */
package com.briberia.densite.card.HMP.data;

import java.io.Serializable;

public class LeafNode implements Serializable
{
	private static final long serialVersionUID = -5457301145588605927L;


	public int mID;

    public String mName;

    public LeafNode(final int id, final String name)
    {
    	mID = id;
    	mName = name;
    }

}
