/*
 * Extends the standard value/min/max range model with two inner bounds and a flag for whether a
 * thumb is drawn. Each inner bound is clamped on one side only: the first is never below the
 * minimum and the second is never above the maximum.
 */
package com.briberia.apps.hmp.panels;

import javax.swing.DefaultBoundedRangeModel;

public class MyBoundedRangeModel 
	extends DefaultBoundedRangeModel {
	private static final long serialVersionUID = 1L;

	private int innerValue1 = 0;
	
	private int innerValue2 = 100;
	
	private boolean drawThumb = true;
	
	/**
	 * The standard default range is 0 to 100, which matches the inner defaults of 0 and 100.
	 */
	public MyBoundedRangeModel(){
		super();
	}
	
	public MyBoundedRangeModel(int value, int min, int max,
			int inVal1, int inVal2){
		// Extent is fixed at 0.
		super(value, 0, min, max);
		
		// The clamping is one-sided. For example, with min 0, max 100, inVal1 -5 and inVal2 150,
		// the stored values are 0 and 100.
		if (inVal1 < min)
			inVal1 = min;
		
		if (inVal2 > max)
			inVal2 = max;
			
	
		innerValue1 = inVal1;
		
		innerValue2 = inVal2;
	}

	public void setDrawThumb(boolean drawThumb) {
		this.drawThumb = drawThumb;
	}

	public boolean isDrawThumb() {
		return drawThumb;
	}
	
	public int getInnerValue1() {
		return innerValue1;
	}

	/**
	 * This clamps against the minimum at the time of the call only; a later change of the minimum
	 * does not re-clamp the stored value.
	 */
	public void setInnerValue1(int innerValue1) {
		if (innerValue1 < this.getMinimum())
			innerValue1 = this.getMinimum();
		this.innerValue1 = innerValue1;
	}

	public int getInnerValue2() {
		return innerValue2;
	}

	public void setInnerValue2(int innerValue2) {
		if (innerValue2 > this.getMaximum())
			innerValue2 = this.getMaximum();
		this.innerValue2 = innerValue2;
	}

}
