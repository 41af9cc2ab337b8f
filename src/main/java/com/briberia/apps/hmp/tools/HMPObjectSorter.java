package com.briberia.apps.hmp.tools;

import java.util.Comparator;

import com.briberia.apps.hmp.data.HMPObjectInterface;

/**
 * Orders HMP objects (essences, clips, clip lists) for the library tables and
 * the clip-list tree.
 */
public class HMPObjectSorter implements Comparator<HMPObjectInterface> {

	public static final int SORT_BY_UID = 0;
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_FORMAT = 3;

	private int sortBy;
	private boolean ascending;

	/**
	 * @param sortBy
	 *            0 by UID, 1 by name, 3 by SDI output format
	 * @param ascending
	 *            the order
	 */
	public HMPObjectSorter(int sortBy, boolean ascending) {
		super();
		this.sortBy = sortBy;
		this.ascending = ascending;
	}

	public int compare(HMPObjectInterface a, HMPObjectInterface b) {
		int result = 0;
		switch (sortBy) {
		case SORT_BY_NAME:
			result = String.CASE_INSENSITIVE_ORDER.compare(nameOf(a), nameOf(b));
			break;
		case SORT_BY_FORMAT:
			result = Integer.compare(a.getFormatNumber(), b.getFormatNumber());
			break;
		default:
			break;
		}
		if (result == 0) {
			result = Integer.compare(a.getUID(), b.getUID());
		}
		return ascending ? result : -result;
	}

	private static String nameOf(HMPObjectInterface obj) {
		return (obj.getName() != null) ? obj.getName() : "";
	}
}
