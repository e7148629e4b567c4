/*
 * Starts the update check as soon as the main screen is created. It stores itself for code that
 * must later finish it and takes the store route when the platform name is googleplay. It logs
 * once the version turns out up to date.
 */
package com.jalbefen.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

//main activity: checks for an update before the game goes on
public class DDT extends Activity {
	public static DDT MAIN_ACTIVITY;

	private static final String TAG = "DDT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the check starts, so a quit chosen in any later dialog can finish this
		// activity.
		MAIN_ACTIVITY = this;

		UpdateManager updateManager = new UpdateManager(this);
		if ("googleplay".equals(AccountPlatform.getInstance().getPlatformName())) {
			updateManager.useGooglePlay();
		}
		updateManager.checkUpdate(new UpdateManager.UpdateCallback() {
			@Override
			public void onVersionNotChanged() {
				// the game itself runs in the engine, which is not part of this project
				Log.i(TAG, "version up to date, game goes on");
			}
		});
	}
}
