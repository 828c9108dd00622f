/*
 * Stand-in for the JPush push service's client library, which no registry serves. It keeps the
 * settings the app hands it; the service's deliveries are the broadcasts that JPushReceiver gets,
 * which a run sends itself as the service would.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean debugMode;
	private static Context initialised;
	private static int latestNotificationNumber;
	private static String alias;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialised = context.getApplicationContext();
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
		latestNotificationNumber = maxNum;
	}

	/** Registers the alias under which the service addresses this device; sequence is the caller's tag. */
	public static void setAlias(Context context, int sequence, String newAlias) {
		alias = newAlias;
	}

	public static boolean isInitialised() {
		return initialised != null;
	}

	public static String getAlias() {
		return alias;
	}
}
