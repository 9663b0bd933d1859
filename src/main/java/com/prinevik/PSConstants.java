/*
 * Holds string constants: the SharedPreferences file name and keys for the dim, brightness, smog,
 * pattern position, dialog-seen, first-time and unlock-date settings, a date format pattern, and
 * ad unit ids.
 */
package com.prinevik;

public class PSConstants {
	
	public static final String SHARED_PREF="PRIVATE_SCREEN20200702";
	public static final String SHARED_PREF_DIM="SHARED_PREF_DIM";
	public static final String SHARED_PREF_BRI="SHARED_PREF_BRI";
	public static final String SHARED_PREF_SMOG="SHARED_PREF_SMOG";
	public static final String SHARED_PREF_PATTERN_POSITION="SHARED_PREF_PATTERN_POSITION";
	public static final String IS_DIALOG_SEEN="FALSE";
	public static final String IS_FIRSTTIME="IS_FIRSTTIME";
	/**
	 * A SimpleDateFormat-style pattern (day, month, four-digit year), not a preference key; the
	 * stored date goes under SHARED_PREF_UNLOCK_DATE.
	 */
	public static final String UNLOCK_DATE = "ddMMyyyy";
	public static final String SHARED_PREF_UNLOCK_DATE="SHARED_PREF_UNLOCKDATE";
	public static final String AD_UNITID_PROD = "YOUR_AD_UNIT_ID";
	public static final String AD_REWARD_UNITID_PROD = "YOUR_REWARD_AD_UNIT_ID";

}
