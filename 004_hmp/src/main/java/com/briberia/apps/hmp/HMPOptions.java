package com.briberia.apps.hmp;

/**
 * Interface designed to contain application-specific flags which can change how this application works
 */
public interface HMPOptions
{
  /** Indicates that the CTV upload should be used */
  public static final boolean CTV = false;
  /** Indicates that the Comcast (plain) upload should be used */
  public static final boolean COMCAST = true;

  /** To use, or not to use, the STILL FREEZE mode. By default is FALSE */
  public static final boolean STILL_FREEZE_MODE = false;

  /** Indicates that keyboard shortcuts should be used for operations */
  public static final boolean USE_KEYBOARD_SHORCUT_FOR_OPERATION = true;

}
