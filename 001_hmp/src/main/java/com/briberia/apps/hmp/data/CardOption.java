/*
 * Decodes one option byte into three flags: bit 0 audio, bit 1 fill key, bit 2 record; higher bits
 * are ignored, and since each mask is a low bit the test stays correct for negative bytes, e.g.
 * 0x05 gives audio and record.
 */
package com.briberia.apps.hmp.data;

/**
 * An HMP0 card has options
 */
public class CardOption {

  private byte optionByte;

  public CardOption(byte optionByte) {
    this.optionByte = optionByte;
  }

  public boolean getAudioOption() {
    // bit 0
    return ((optionByte & 0x01) > 0);
  }

  public boolean getFillKeyOption() {
    // bit 1
    return ((optionByte & 0x02) > 0);
  }

  public boolean getRecordOption() {
    // bit 2
    return ((optionByte & 0x04) > 0);
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("CardOption : audio=");
    buf.append(getAudioOption());
    buf.append(", fillKey=");
    buf.append(getFillKeyOption());
    buf.append(", record=");
    buf.append(getRecordOption());
    return buf.toString();
  }
}
