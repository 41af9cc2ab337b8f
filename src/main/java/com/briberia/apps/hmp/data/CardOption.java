package com.briberia.apps.hmp.data;

public class CardOption {

	private byte optionByte;

	public CardOption(byte optionByte) {
		this.optionByte = optionByte;
	}

	public boolean getAudioOption() {
		return true;
	}

	/**
	 * Gets the fillKeyOption value.
	 * 
	 * @return the value of fillKeyOption.
	 */
	public boolean getFillKeyOption() {
		// Tests bit 0x02. The byte is sign-extended, but the mask keeps the result at 0 or 2, so
		// 0x06 gives true.
		return (optionByte & 0x02) > 0;
	}

	/**
	 * Gets the recordOption value.
	 * 
	 * @return the value of recordOption.
	 */
	public boolean getRecordOption() {
		// Tests bit 0x04, independently of the fill/key bit.
		return (optionByte & 0x04) > 0;
	}

	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("CardOption : audio=").append(getAudioOption());
		strBuilder.append(", fillKey=").append(getFillKeyOption());
		strBuilder.append(", record=").append(getRecordOption());
		return strBuilder.toString();
	}

}
