/*
 * Serializable named node with an integer id and a Vector of integer elements that starts empty.
 * Its constructor takes the name before the id.
 */
package com.briberia.densite.card.HMP.data;

import java.io.Serializable;
import java.util.Vector;

public class RootNode implements Serializable
{

	private static final long serialVersionUID = 55763186504532002L;

	public int mID;
    public String mName;

    public Vector<Integer> mElement;

    public RootNode(final String name, final int id)
    {
    	mName = name;
    	mID = id;
    	mElement = new Vector<Integer>();
    }

}
