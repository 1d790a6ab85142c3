/*
 * Shows the splash layout, using the splash promotion image when the helper can display one, and
 * marks the splash as shown in RockOnApplication. After three seconds it returns RESULT_OK to
 * MainActivity, whose onActivityResult then starts playback.
 */
package com.renravio.rockon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.renravio.rockon.Utils.AnalyticsUtil;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.promotions.PromotionHelpers;

public class SplashScreen extends Activity {

	private static final String TAG = "SplashScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.v(TAG, "Splash Activity launched");
		setContentView(R.layout.splash);
		if(PromotionHelpers.showPromotionImageIfAvailable(this, PromotionHelpers.PromotionDownloadImageType.Splash, findViewById(R.id.SplashScreenLayout))) {
			AnalyticsUtil.localyticsEvent(PromotionHelpers.getPromotionAnalyticsEvent(PreferencesUtils.getPromotionsName(this), PromotionHelpers.PromotionAnalyticsEventType.SplashImageDisplayed));
		}
		// Set right away rather than after the delay, so the flag is already true if the splash is
		// closed early.
		RockOnApplication.setSplashScreenBeenShown();

		goBackToMainActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	private void goBackToMainActivity() {
		// Delay in milliseconds. The Handler is created on the main thread in onCreate, so the
		// finish also runs on the UI thread.
		int SPLASH_TIME_OUT = 3000;

		new Handler().postDelayed(new Runnable() {

			/*
			 * Show the splash screen for a fixed time, then return to the caller.
			 */

			@Override
			public void run() {

				// Returns the current intent as result data; MainActivity only checks the request
				// code.
				setResult(RESULT_OK, getIntent());
				SplashScreen.this.finish();
			}
		}, SPLASH_TIME_OUT);
	}

}
