/*
 * Stand-in for the iControl/Densite host framework (not available): only the members the HMP-1801 plug-in calls, written from its callers.
 * Host text tables. The texts are placeholders named after their table and index.
 */
package com.briberia.icontrol.service;

public class LEX {
	public static final String LOAD_FACTORY_WARNING_MSG = "The card will be reset to its factory settings. Continue?";

	public static final String[] GenericKeys = table("GenericKeys", 300);
	public static final String[] GenericKeys_RCP = table("GenericKeys_RCP", 150);
	public static final String[] GenericTitles = table("GenericTitles", 300);
	public static final String[] GenericUnits = table("GenericUnits", 32);
	public static final String[] GenericLogTitles = table("GenericLogTitles", 32);
	public static final String[] LOAD_USERS_WARNING_MSG = new String[5];
	public static final String[] SAVE_USERS_WARNING_MSG = new String[5];

	static {
		for (int i = 0; i < 5; i++) {
			LOAD_USERS_WARNING_MSG[i] = "The settings of user preset " + (i + 1) + " will replace the current settings. Continue?";
			SAVE_USERS_WARNING_MSG[i] = "The current settings will be saved as user preset " + (i + 1) + ". Continue?";
		}
	}

	private static String[] table(String name, int size) {
		String[] t = new String[size];
		for (int i = 0; i < size; i++) {
			t[i] = name + "[" + i + "]";
		}
		return t;
	}
}
