/*
 * Drives the player screen. On each resume it binds to StreamPlayerService and registers a
 * listener, so that service events (state, volume, song, mute, termination) update the play
 * button, the labels and the volume bar. On pause it removes the listener and unbinds. Button
 * clicks go straight to the bound service, and each button is throttled by comparing
 * SystemClock.elapsedRealtime with its last accepted click. The first resume in a process launches
 * SplashScreen for a result, and the splash's return is what tells the service to start playing. A
 * local broadcast receiver, registered only between resume and pause, swaps the background between
 * a downloaded promotion image and the default drawable.
 */
package com.renravio.rockon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravio.rockon.Utils.AnalyticsUtil;
import com.renravio.rockon.Utils.LogUtil;
import com.renravio.rockon.Utils.PreferencesUtils;
import com.renravio.rockon.promotions.PromotionCheckTask;
import com.renravio.rockon.promotions.PromotionHelpers;
import com.renravio.stream.Song;
import com.renravio.stream.StreamPlayerService;
import com.renravio.stream.StreamPlayerServiceListener;
import com.renravio.stream.StreamPlayerServiceMonitor;
import com.renravio.stream.StreamState;
import com.renravio.stream.Utils;

import java.io.File;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	private static final String LOG_TAG = "MainActivity";

	/**
	 * Minimum gap in milliseconds between two accepted clicks on the same button. checkElapsedTime
	 * requires strictly more than this, so a tap exactly 750 ms after the last accepted one is
	 * still ignored.
	 */
	private static final long BUTTON_CLICK_SPEED = 750;

	/**
	 * Request code passed to startActivityForResult for SplashScreen; onActivityResult matches on
	 * it to start playback.
	 */
	public final static int ACTIVITY_RESULT_SHOW_SPLASH_SCREEN = 1;

	private ImageView play;
	private ImageView mute;
	private SeekBar volumeSlider;
	private TextView title;
	private TextView artist;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private StreamPlayerService streamPlayerService;

	/**
	 * Guards doUnbind and getShareIntent. It is true from bindService until doUnbind or
	 * onServiceDisconnected clears it, so unbindService runs at most once per binding.
	 */
	private boolean serviceBound = false;
	private StreamPlayerServiceMonitor serviceMonitor = null;
	/**
	 * Recreated and registered in every onResume and unregistered in onPause, so each resumed
	 * period holds exactly one registration.
	 */
	private BroadcastReceiver updateBackgroundReceiver;

	/**
	 * On connect it caches the monitor and the service and attaches the shared listener. It then
	 * syncs the volume bar, play image and song labels to the service's current state, so the
	 * screen is correct even before any event arrives.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MainActivity.this.serviceMonitor = (StreamPlayerServiceMonitor) service;
			MainActivity.this.serviceBound = true;
			// The monitor binder hands out the service instance for the application context, and
			// the click and volume handlers use that instance.
			streamPlayerService = serviceMonitor.getService(MainActivity.this.getApplicationContext());
			LogUtil.v(LOG_TAG, "Binding MainActivity to StreamPlayerService");
			serviceMonitor.registerListener(streamPlayerServiceListener);
			LogUtil.v(LOG_TAG, "MainActivity's StreamPlayerServiceListener has been added");
			// Must run after streamPlayerService is assigned, because it reads the maximum and
			// current volume from it.
			initializeVolumeBar();

			updatePlayImage(streamPlayerService.getState());

			final Song currentSong = MainActivity.this.streamPlayerService.getCurrentSong();

			// With no current song the labels are left as they are; later songs arrive through
			// onSongChanged.
			if(currentSong != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						artist.setText(currentSong.artist);
						title.setText(currentSong.track);
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing serviceBound here stops a later doUnbind from touching the monitor that has
			// just been set to null.
			serviceBound = false;
			streamPlayerService = null;
			serviceMonitor = null;
			LogUtil.v(LOG_TAG, "MainActivity UNbound from StreamPlayerService");
		}
	};

	/**
	 * Timestamps of the last accepted click for each button, in elapsedRealtime milliseconds.
	 * Starting at zero lets the first click through once uptime exceeds 750 ms.
	 */
	private long lastPlayClick = 0;
	private long lastMuteClick = 0;
	private long lastShareClick = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initialize UI Elements
		play = (ImageView) findViewById(R.id.imgPlay);
		mute = (ImageView) findViewById(R.id.imgMute);
		// The share view only needs a click listener, so it is not kept in a field.
		View share = findViewById(R.id.imgShare);
		volumeSlider = (SeekBar) findViewById(R.id.skVolumeBar);
		title = (TextView) findViewById(R.id.txtTitle);
		artist = (TextView) findViewById(R.id.txtArtist);
		View imgVolUp = findViewById(R.id.imgVolumeUp);
		View imgVolDown = findViewById(R.id.imgVolumeDown);

		// Initialize Button Event Handlers
		play.setOnClickListener(this);
		mute.setOnClickListener(this);
		share.setOnClickListener(this);

		// Each volume button steps the service volume by one and resyncs the slider from the
		// service.
		imgVolUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.this.incrementVolume();
			}
		});

		imgVolDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.this.decrementVolume();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the helper reports that it showed a background promotion image on the layout, an
		// analytics event for the stored promotion name is recorded.
		if(PromotionHelpers.showPromotionImageIfAvailable(this, PromotionHelpers.PromotionDownloadImageType.Background, findViewById(R.id.MainActivityLayout))) {
			AnalyticsUtil.localyticsEvent(PromotionHelpers.getPromotionAnalyticsEvent(PreferencesUtils.getPromotionsName(this), PromotionHelpers.PromotionAnalyticsEventType.BackgroundImageDisplayed));
		}

		// Bind to the service
		Intent mIntent = new Intent(this, StreamPlayerService.class);
		// Binding on resume and unbinding in onPause tie the listener to the time the screen is
		// visible. BIND_AUTO_CREATE creates the service if it is not already running.
		serviceBound = bindService(mIntent, serviceConnection, BIND_AUTO_CREATE);

		LogUtil.i(LOG_TAG, String.format("Splash Activity launched - splashLoaded: [%s]", RockOnApplication.hasSplashScreenBeenShown()));
		// The flag lives in RockOnApplication and is set by SplashScreen itself. The splash
		// therefore appears once per process, until the service reports termination and the flag
		// is reset.
		if(!RockOnApplication.hasSplashScreenBeenShown()) {
			Intent splashScreenIntent = new Intent(this, SplashScreen.class);
			startActivityForResult(splashScreenIntent, ACTIVITY_RESULT_SHOW_SPLASH_SCREEN);
		}

		updateBackgroundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogUtil.d(LOG_TAG, "Update background intent received");
				// Extras of the UPDATE_UI broadcast. The first says whether to restore the default
				// background when no promotion image exists (false if absent); the second is the
				// promotion name used for analytics (null if absent).
				boolean reapplyDefault = intent.getBooleanExtra(PromotionHelpers.INTENT_EXTRA_PROMOTION_REAPPLY_DEFAULT_IF_IMAGE_NOT_FOUND, false);
				String promotionName = intent.getStringExtra(PromotionHelpers.INTENT_EXTRA_PROMOTION_NAME);
				updateBackground(reapplyDefault, promotionName);
			}
		};

		IntentFilter updateBackgroundFilter = new IntentFilter(PromotionHelpers.ACTION_UPDATE_UI_FOR_PROMO);
		LocalBroadcastManager.getInstance(this).registerReceiver(updateBackgroundReceiver, updateBackgroundFilter);

		new PromotionCheckTask().execute();

		checkForHockeyUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver must be unregistered before onResume creates and registers a new one.
		// Unbinding also removes the listener, so service callbacks stop updating views while the
		// screen is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateBackgroundReceiver);
		doUnbind();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The result code is not checked, so playback is requested whenever the splash
			// returns, even if it was cancelled.
			case ACTIVITY_RESULT_SHOW_SPLASH_SCREEN:
				LogUtil.i(LOG_TAG, "Splash screen activity has finished, instructing service to play music");
				Intent mIntent = new Intent(this, StreamPlayerService.class);
				// The binding was dropped in onPause when the splash covered this screen, so
				// playback is requested with a PLAY action through startService rather than
				// through the binding.
				mIntent.setAction(Utils.ACTION_PLAY);
				startService(mIntent);
				break;
		}
	}

	private void checkForHockeyUpdates() {
	}

	/**
	 * Synchronized so that onPause and onServiceTermination cannot both pass the serviceBound
	 * check. The listener is removed before unbinding, so no further callbacks reach a paused or
	 * finishing activity.
	 */
	synchronized protected void doUnbind() {
		if (serviceBound) {
			// The monitor is still null when the screen pauses before the service has connected.
			if (serviceMonitor != null)
				serviceMonitor.removeListener(streamPlayerServiceListener);
			serviceBound = false;
			unbindService(serviceConnection);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the newest launch intent.
		setIntent(intent);
	}

	/**
	 * Back never finishes this activity; instead the HOME intent with NEW_TASK brings the launcher
	 * to the front and leaves this task in the background.
	 */
	@Override
	public void onBackPressed() {
		// Send app to the background instead of calling this.finish()
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

	@Override
	public void onClick(View v) {
		// Each button is throttled on its own timestamp, and that timestamp is updated only when a
		// click is accepted.
		switch (v.getId()) {
			case R.id.imgPlay:
				if (checkElapsedTime(lastPlayClick) && streamPlayerService != null) {
					lastPlayClick = SystemClock.elapsedRealtime();
					// Toggles on the service's reported playing state, not on the image currently
					// shown.
					if(streamPlayerService.isPlaying()) {
						streamPlayerService.streamStop();
					} else {
						streamPlayerService.streamPlay();
					}
				}

				break;
			case R.id.imgMute:
				if (checkElapsedTime(lastMuteClick) && streamPlayerService != null) {
					lastMuteClick = SystemClock.elapsedRealtime();
					if(!streamPlayerService.isMuted()) {
						streamPlayerService.mute();
					} else {
						streamPlayerService.unmute();
					}
					// The image is refreshed from the service's mute state here, and again when
					// the listener's onMute or onUnMute fires.
					toggleMuteImage();
				}

				break;
			case R.id.imgShare:
				if (checkElapsedTime(lastShareClick)) {
					lastShareClick = SystemClock.elapsedRealtime();
					this.share();
				}

				break;
		}
	}

	boolean checkElapsedTime(long lastClick) {
		// Example: with the last click at 10,000 ms and now at 10,750 the gap is 750, which is not
		// greater than BUTTON_CLICK_SPEED, so the click is rejected; at 10,751 it passes.
		return SystemClock.elapsedRealtime() - lastClick > BUTTON_CLICK_SPEED;
	}

	/**
	 * Share information about the now playing song.
	 */
	public void share() {
		AnalyticsUtil.localyticsEvent(getString(R.string.analytics_stream_share));

		Intent share = Intent.createChooser(getShareIntent(), "Share via");
		startActivity(share);
	}

	/**
	 * When bound and a song is known, builds plain-text share content from the meta template with
	 * the app name, track, artist and share URL. Otherwise it uses the no-meta template with only
	 * the name and URL.
	 */
	private Intent getShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String title = getString(R.string.app_name);
		String url = getString(R.string.share_url);

		String shareDetails = null;

		if (this.serviceBound && streamPlayerService != null) {
			Song currentSong = streamPlayerService.getCurrentSong();

			if(currentSong != null) {
				shareDetails = getString(R.string.shareStringWithMeta, title, currentSong.track, currentSong.artist, url);
			}
		}

		// Also covers the case where the with-meta template formats to an empty string.
		if (TextUtils.isEmpty(shareDetails)) {
			shareDetails = getString(R.string.shareStringNoMeta, title, url);
		}

		shareIntent.putExtra(Intent.EXTRA_TEXT, shareDetails);
		return shareIntent;
	}
	
	public void incrementVolume() {
		if (streamPlayerService == null)
			return;
		// The slider is set from getVolume rather than newVol, so it shows what the service stored
		// instead of the requested value. That setProgress reaches the seek listener with fromUser
		// false, which only logs.
		int newVol = streamPlayerService.getVolume() + 1;
		streamPlayerService.setVolume(newVol);

		volumeSlider.setProgress(streamPlayerService.getVolume());
	}

	public void decrementVolume() {
		if (streamPlayerService == null)
			return;
		int newVol = streamPlayerService.getVolume() - 1;
		streamPlayerService.setVolume(newVol);

		volumeSlider.setProgress(streamPlayerService.getVolume());
	}

	/**
	 * Update the state of the PlayButton image based on the perceived playback state of the application.
	 *
	 * @param playerState StreamState of the player
	 */
	private void updatePlayImage(final StreamState playerState) {
		// runOnUiThread runs the block at once when already on the main thread and posts it
		// otherwise, so this method can be called from listener callbacks on any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int image;

				// Playing shows the pause image, Buffering shows the buffering image, and every
				// other state shows play.
				switch (playerState) {
					case Playing:
						image = R.drawable.pause;
						break;
					case Buffering:
						image = R.drawable.buffering;
						break;
					default:
						image = R.drawable.play;
						break;
				}

				play.setImageResource(image);
			}
		});
	}

	/**
	 * Set the mute image to match the service's current mute state.
	 */
	private void toggleMuteImage() {
		// Does nothing when no service is held. The runnable reads isMuted when it runs, so the
		// image matches the state at that moment, not when it was posted.
		if(streamPlayerService != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mute.setImageResource(streamPlayerService.isMuted() ? R.drawable.muteon_down : R.drawable.mute);
				}
			});
		}
	}

	/**
	 * Called from the broadcast receiver; view changes are posted to the main looper. If a
	 * promotion image exists it is applied. If none exists and reapplyDefault is set, the default
	 * is restored unless already shown. Otherwise nothing changes.
	 */
	private void updateBackground(final boolean reapplyDefault, final String promotionName) {
		final File backgroundImage = PromotionHelpers.getPromotionImageIfAvailable(this, PromotionHelpers.PromotionDownloadImageType.Background);

		if(backgroundImage == null && reapplyDefault) {
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					View mainActivityLayout = findViewById(R.id.MainActivityLayout);
					Drawable currentBackground = getResources().getDrawable(R.drawable.background);

					// Comparing ConstantState tells whether the layout already shows the default
					// drawable. The swap and its analytics event therefore happen only when a
					// promotion background is actually replaced.
					if(currentBackground != null && !mainActivityLayout.getBackground().getConstantState().equals(currentBackground.getConstantState())) {
						LogUtil.d(LOG_TAG, "MainLayout background is currently the promotional background. Reverting to the default background");
						findViewById(R.id.MainActivityLayout).setBackgroundDrawable(getResources().getDrawable(R.drawable.background));

						// Analytics is skipped when the broadcast carried no promotion name.
						if(promotionName != null) {
							AnalyticsUtil.localyticsEvent(PromotionHelpers.getPromotionAnalyticsEvent(promotionName, PromotionHelpers.PromotionAnalyticsEventType.DefaultBackgroundImageReplacedPromotion));
						}
					}
				}
			});
		} else if(backgroundImage != null){
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// Shows the promotion image; the analytics event below is recorded only when
					// the broadcast carried a promotion name.
					PromotionHelpers.setBackgroundDrawableOnView(backgroundImage, findViewById(R.id.MainActivityLayout));

					if(promotionName != null) {
						AnalyticsUtil.localyticsEvent(PromotionHelpers.getPromotionAnalyticsEvent(promotionName, PromotionHelpers.PromotionAnalyticsEventType.PromotionBackgroundImageReplacedDefault));
					}
				}
			});
		}
	}

	/**
	 * The slider's maximum comes from the service, so slider positions map one-to-one onto service
	 * volume steps.
	 */
	private void initializeVolumeBar() {
		volumeSlider.setMax(streamPlayerService.getMaxVolume());
		volumeSlider.setProgress(streamPlayerService.getVolume());
		volumeSlider.setOnSeekBarChangeListener(onVolumeChangedListener);
	}

	private SeekBar.OnSeekBarChangeListener onVolumeChangedListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags write to the service. Programmatic setProgress calls from the volume
			// buttons and onVolumeChanged arrive with fromUser false and are only logged, which
			// keeps the slider and the service from feeding changes back to each other.
			if (fromUser && streamPlayerService != null) {
				streamPlayerService.setVolume(progress);
				LogUtil.i(LOG_TAG, String.format("VOLUMEBAR - User changed volume: [%s]", progress));
			} else {
				LogUtil.i(LOG_TAG, String.format("VOLUMEBAR - something changed volume to: [%s]", progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private StreamPlayerServiceListener streamPlayerServiceListener = new StreamPlayerServiceListener() {
		@Override
		public void onStreamPlayerStateChanged(final StreamState state) {
			updatePlayImage(state);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch(state) {
						case Playing:
							title.setText("Playing stream...");
							artist.setText("");
							break;
						case Paused:
							title.setText("Paused");
							artist.setText("");
							break;
					}
				}
			});
		}

		@Override
		public void onVolumeChanged(int newVolume) {
			// setProgress here reaches the seek listener with fromUser false, so the value is not
			// written back to the service.
			volumeSlider.setProgress(newVolume);
		}

		@Override
		public void onSongChanged(final Song currentSong, boolean notificationUpdated) {
			// update the UI with the new song
			if(currentSong != null) {
				// Same mapping as onServiceConnected: the track goes into title and the artist
				// into artist.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						title.setText(currentSong.track);
						artist.setText(currentSong.artist);
					}
				});
			}
		}

		@Override
		public void onPlayerException(Throwable t) {
		}

		@Override
		public void onMute() {
			toggleMuteImage();
		}

		@Override
		public void onUnMute() {
			toggleMuteImage();
		}

		@Override
		public void onStreamPlayerServiceAnomaly(Throwable t) {
		}

		@Override
		public void onServiceTermination() {
			// The service is shutting down: unbind from it and close the activity
			doUnbind();
			// doUnbind runs first, so the listener is removed and the binding released before the
			// activity finishes.
			finish();
		}
	};
}
