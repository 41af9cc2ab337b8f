package com.briberia.densite.card.HMP.data;

public class MetaDataLineRangeDef			// Meta max min and default line number values
{

	public byte mMin;
	public byte mMax;
	public byte mDefault;

	/**
	 * Values are signed bytes, so anything above 127 reads back negative.
	 */
	public MetaDataLineRangeDef(final byte min, final byte max, final byte defaultValue)
    {
		mMin = min;
		mMax = max;
		mDefault = defaultValue;
    }
}
