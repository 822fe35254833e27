package com.brabetix.billing.midp;

/**
 * Every field is public, static and not final, so one assignment anywhere changes the value for
 * the whole application. The null and -1 defaults hold until something assigns them.
 */
public class MasUrl {
	public static String MAS_PACKET_BASE_BILLING_URL = null;
	
	// Subscription
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	
	// Preloading
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	
	// Limitation
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	
	public static String MAS_OVERSTEP_DOWNLOAD_BY_DAYS_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_DAYS_TRY_DAYS = -1;
	
	// Ota Notification
	public static String OTA_NOTIFICATION_RECORD_STORE = null;
	public static String OTA_NOTIFICATION_URL = null;
	public static String DISPLAY_MESSAGE = null;
	
	// Expiration
	/**
	 * The number of launches for MAS-EXPIRATION.
	 */
	public static int MAS_EXPIRATION_LAUNCHES = 1;
	/**
	 * The expiration date for MAS-EXPIRATION; -1 when not set.
	 */
	public static long MAS_EXPIRATION_DATE = -1;

	/**
	 * The billing description.
	 */
	public static String BILLING_DESC = "ONE_TIME_DOWNLOAD#10.0%0";	

	// Trial active-run reporting
	public static int IS_ACTIVE = 1;
	/**
	 * The target address is percent-encoded so that its own query, including the "&" between key
	 * and appid, stays inside the single url parameter instead of splitting the outer query.
	 */
	public static String MAS_ACTIVERUN_URL = "http://10.0.0.172/4g/w?d=SonyEricssonK700c&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DTrialActiveRun%26key%3DYOUR_KEY%26appid%3DYOUR_APP_ID";
	
	/**
	 * Label of the MAS Client-Timed purchase button; null when not set.
	 */
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
	/**
	 * Label of the MAS Client-Timed decline button; null when not set.
	 */
	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
	/**
	 * The url used on MAS Client-Timed expiration; null when not set.
	 */
	public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
	/**
	 * The default MAS Client-Timed response message; null when not set.
	 */
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
}
