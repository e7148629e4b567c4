/*
 * Gives process-wide platform settings, read from system properties through one shared instance.
 * It also ends the quit path by finishing the activity that DDT stored.
 */
package com.jalbefen.game;

//platform (channel) settings, read from the system properties ddt.platform_name and ddt.version_check_url
public class AccountPlatform {
	private static final AccountPlatform sInstance = new AccountPlatform();

	public static AccountPlatform getInstance() {
		return sInstance;
	}

	// sent as plat_id
	public String getPlatformName() {
		return System.getProperty("ddt.platform_name", "android");
	}

	// null when none is set: no version check
	public String getVersionCheckURL() {
		return System.getProperty("ddt.version_check_url");
	}

	// called just before the process ends
	public void onQuit() {
		// Needs DDT.onCreate to have run first, because MAIN_ACTIVITY is null until then.
		DDT.MAIN_ACTIVITY.finish();
	}
}
