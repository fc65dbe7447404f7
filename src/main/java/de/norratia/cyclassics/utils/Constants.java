/*
 * Holds app-wide constant strings and ids, mostly key names, together with one helper that
 * converts density-independent pixels to screen pixels.
 */
package de.norratia.cyclassics.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Constants {

	public static final boolean DEBUG = true;
			
	public final static String PREF = "Cyclassics2012_PREF";
	
	public static final String DEBUG_MODE = "debugMode";
	
	/**
	 * Each of these keys has its own constant name as its value.
	 */
	public final static String IDENTIFIER_COUNTER = "IDENTIFIER_COUNTER";
	public final static String JSON_PARAMETER = "JSON_PARAMETER";
	public final static String JSON_MAIN_MENU = "JSON_MAIN_MENU";
	public final static String JSON_INFO_MENU = "JSON_INFO_MENU";
	public final static String JSON_RENNEN_MENU = "JSON_RENNEN_MENU";
	
	public static final Object SECRET_UNLOCK_STRING = "fr3igab3";
	
	public static final String SHOW_INTRODUCTION = "SHOW_INTRODUCTION";
	
	public static final int BANNER_SITE_ID = 0;
	public static final int BANNER_FORMAT_ID = 0;

	public static final int IS_SITE_ID = 0;
	public static final int IS_FORMAT_ID = 0;

	public static final String AD_PAGE_MAIN = "YOUR_AD_PAGE_ID_MAIN";
	public static final String AD_PAGE_INFOS = "YOUR_AD_PAGE_ID_INFOS";
	public static final String AD_PAGE_NEWS = "YOUR_AD_PAGE_ID_NEWS";
	public static final String AD_PAGE_NEWS_DETAILS = "YOUR_AD_PAGE_ID_NEWS_DETAILS";
	/**
	 * Results, search result and favourite details share one ad page id, so all three resolve to
	 * the same value.
	 */
	public static final String AD_PAGE_ERGEBNISSE = "YOUR_AD_PAGE_ID_RESULTS";
	public static final String AD_PAGE_SEARCH_RESULT = "YOUR_AD_PAGE_ID_RESULTS";
	public static final String AD_PAGE_FAVORITEN_DETAILS = "YOUR_AD_PAGE_ID_RESULTS";
	public static final String AD_PAGE_WEB = "YOUR_AD_PAGE_ID_WEB";
	
	/* TRACKING KEYS */
	public static final String TRACKING_ON = "TRACKING_ON";
	public static final String TRACKING_START_NO = "TRACKING_START_NO";
	public static final String TRACKING_FIRSTNAME = "TRACKING_FIRSTNAME";
	public static final String TRACKING_LASTNAME = "TRACKING_LASTNAME";
	public static final String TRACKING_IS_TRACKING = "TRACKING_IS_TRACKING";
	
	public static String kmlFilesDeleted = "kmlFilesDeleted";
	public static String RESET_COMPLETE = "RESET_COMPLETE";
	
	/**
	 * The density comes from the application context's display metrics, not from the resources of
	 * the passed context itself.
	 */
	public static int dp2px(Context ctx, int dp) {		
		final DisplayMetrics metrics = ctx.getApplicationContext().getResources()
				.getDisplayMetrics();
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating: 3 dp
		// at density 1.5 gives 4.5 + 0.5 = 5, while a plain cast of 4.5 would give 4.
		int pixels = (int) (dp * metrics.density + 0.5f);
		return pixels;
	}
}
