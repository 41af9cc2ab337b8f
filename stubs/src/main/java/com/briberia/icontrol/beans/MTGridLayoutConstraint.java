/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Place of a component in an MTGridLayout: first row and column, and how many rows (height) and columns (width).
 */
package com.briberia.icontrol.beans;

public class MTGridLayoutConstraint {
	public int row;
	public int col;
	public int height;
	public int width;

	public MTGridLayoutConstraint(int row, int col, int height, int width) {
		this.row = row;
		this.col = col;
		this.height = height;
		this.width = width;
	}
}
