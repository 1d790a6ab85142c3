/*
 * Runs an Android service that plays an audio stream through a StreamPlayer and keeps a media
 * session, a foreground notification, audio focus and registered listeners in step with it.
 * Commands arrive as intents in onStartCommand, from bound clients through the binder, or from the
 * media session callback, and most of them end in streamPlay or streamStop. The player reports
 * back through the StreamPlayerListener methods, which update playerState, the notification and
 * the listeners, and finish any pending network event or stream-source change. Network changes are
 * queued and handled one at a time; each branch either calls handled() on the queue itself or
 * starts a play or stop whose player callback calls it. Muting can schedule a timer that stops the
 * stream after ten seconds, and unmuting either cancels that timer or starts playback again.
 */
package com.renravio.stream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;
import com.spoledge.aacdecoder.IcyURLStreamHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements StreamPlayerListener so the one StreamPlayer created in onCreate can report starts,
 * stops, buffering, errors and song changes back here. The service registers itself with the
 * player in both onBind and streamPlay.
 */
public class StreamPlayerService extends Service implements StreamPlayerListener {

    // Basics
    private static final String TAG = "StreamPlayerService";

    /**
     * Class that notification actions and initiateShutDown address their intents to. It is static
     * so generateAction can use it, and the EXTRA_CUSTOM_STREAMPLAYER_SERVICE extra can replace it
     * so those intents reach a subclass.
     */
    protected static Class streamPlayerServiceClass = StreamPlayerService.class;
    /**
     * Shared by startForeground, updateNotification and the cancel in ACTION_CLOSE, so all three
     * act on the same notification.
     */
    public static final int NOTIFICATION_ID = 100;

    /**
     * Last network state seen by handleNetworkStateChanged, and an event equal to it is dropped as
     * unchanged. onCreate seeds it as either CONNECTED or DISCONNECTED.
     */
    private NetworkInfo.State lastNetworkState;
    private StreamPlayer streamPlayer;
    private MediaSessionCompat sessionCompat;
    /**
     * audioFocusRegistered guards the receiver-and-focus pair so they are released only after they
     * were taken. handlingNetworkChanges is set when a disconnect stopped playback, and it tells a
     * later CONNECTED event to resume.
     */
    private boolean audioFocusRegistered, handlingNetworkChanges;
    /**
     * Becomes true once the unloader task has stopped the stream. unmute reads it to choose
     * between cancelling the timer and starting playback again.
     */
    private volatile boolean unloaderRun;
    private Timer streamUnloader;
    private MediaButtonReceiver mediaButtonBroadcastReceiver;
    private AudioManager audioManager;
    /**
     * Stream addresses used by streamPlay: the high one on wifi and the low one otherwise. They
     * start from string resources and can be replaced by configure extras.
     */
    private String streamUrlHigh, streamUrlLow;
    private boolean wifiOnly;
    private Song currentSong;
    /**
     * Last state announced to listeners. Only notifyListenersOfPlayerStateChange and ACTION_CLOSE
     * assign it, and isPlaying reads this field rather than asking the player.
     */
    private StreamState playerState = StreamState.Paused;
    private final IBinder binder = new StreamPlayerServiceBinder();
    /**
     * Copy-on-write, so a binder call can add or remove listeners while a notify loop is iterating
     * without a ConcurrentModificationException.
     */
    private List<StreamPlayerServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Tracks the mute this service applied to the music stream. getVolume reports 0 while it is
     * true.
     */
    public boolean muted;

    // Network changes
    private NetworkChangedEventQueue networkChangedEventQueue;
    /**
     * True while a dequeued network event waits for onStreamStarted or onStreamStopped to finish
     * it. It is separate from handlingNetworkChanges, which only decides whether to resume.
     */
    private boolean handlingNetWorkChangedEvent = false;

    // Change to a new stream
    private boolean changeStreamSourceAndPlay = false;
    /**
     * Stored by ACTION_CHANGE_STREAM_SOURCE_AND_PLAY. onStreamStopped applies this intent's extras
     * and plays again once the stop has completed.
     */
    private Intent changeStreamSourceAndPlayIntent = null;

    /**
     * Receives events from the queue. An event not yet handled sets handlingNetWorkChangedEvent
     * before dispatching, so the player callback that follows the resulting play or stop can call
     * handled().
     */
    private NetworkChangedEventReadyCallback networkChangedEventReadyCallback = new NetworkChangedEventReadyCallback() {

        @Override
        public void onNetworkChangedEventReady(NetworkChangedEvent event) {

            if (!event.isHandled()) {

                handlingNetWorkChangedEvent = true;
                handleNetworkStateChanged(event.getNetworkState());

            } else {
                Log.d(TAG, String.format(Locale.ENGLISH, "Network state change has already been handled. state=[%s]", event.getNetworkState()));
            }

        }

    };

    /**
     * Handles focus changes after registerAudioFocusIfNecessary requested focus. Its fields keep
     * state between calls: the volume saved before ducking, and whether a transient loss was what
     * muted the stream.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =

            new AudioManager.OnAudioFocusChangeListener() {

                private static final int STATE_NONE = -1;
                private static final int PRE_ATTENTUANTION_VOLUME_NONE = -1;
                private int previousFocusState = STATE_NONE;
                // Holds the volume from before a duck, or -1 when nothing has been ducked.
                private int volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;
                // True only when this listener applied the mute on a transient loss. That way GAIN
                // does not lift a mute that was already in place.
                private boolean mutedOnTransientLoss;

                public void onAudioFocusChange(int focusChange) {

                    String logInfoMessage;
                    if (previousFocusState != STATE_NONE) {
                        logInfoMessage = String.format("AudioFocusChangedState - AudioFocusState: [%s] PreviousFocusState: [%s]", focusChange, previousFocusState);
                    } else {
                        logInfoMessage = String.format("AudioFocusChangedState - AudioFocusState: [%s]", focusChange);
                    }

                    Log.i(TAG, logInfoMessage);

                    switch (focusChange) {

                        // On a permanent loss the stream stops and both focus and the receiver are
                        // released. Playback resumes only on a new play command, which requests
                        // focus again.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.i(TAG, "Beginning shut down process - releasing player resources...");
                            streamStop();
                            Log.i(TAG, "Abandon audio focus");
                            unregisterAudioFocus();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // getVolume returns 0 while muted, so a muted stream is never ducked.
                            // For example, volume 10 is saved and lowered to 3, and GAIN later
                            // sets it back to 10; at 3 or below nothing is saved and GAIN leaves
                            // the volume alone.
                            int currentVolume = getVolume();

                            // Only duck to a volume of 3 when currently louder than that
                            if (currentVolume > 3) {

                                volumePreAttenuation = getVolume();
                                setVolume(3);

                            }

                            break;

                        // A transient loss mutes without scheduling the unloader, so the stream
                        // keeps running silently until the focus comes back.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // If the stream was already muted the flag stays false, so GAIN keeps
                            // the earlier mute in place.
                            mutedOnTransientLoss = !isMuted();
                            mute(false);
                            break;

                        case AudioManager.AUDIOFOCUS_GAIN:

                            // Restores a volume only if a duck saved one.
                            if (volumePreAttenuation != PRE_ATTENTUANTION_VOLUME_NONE) {

                                setVolume(volumePreAttenuation);
                                volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;

                            }

                            // With no unloader timer pending, unmute goes to reloadPlayer, which
                            // calls streamPlay.
                            if (mutedOnTransientLoss) {
                                mutedOnTransientLoss = false;
                                unmute();
                            }

                            break;

                        default:
                            break;

                    }

                    // Any change other than GAIN or a duck discards the saved volume. For example,
                    // a duck from 10 followed by a transient loss leaves the volume at 3 after
                    // GAIN.
                    if (focusChange != AudioManager.AUDIOFOCUS_GAIN && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        volumePreAttenuation = PRE_ATTENTUANTION_VOLUME_NONE;
                    }

                }

            };

    /**
     * Transport controls from the media session. Play maps to streamPlay, pause and stop both map
     * to streamStop, and commands and custom actions are only logged.
     */
    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {

        private static final String TAG = "MediaSessionCallback";

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            Log.w(TAG, String.format("onCommand - command: [%s] extras: [%s], receiver: [%s]", command, extras, cb));
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Log.w(TAG, String.format("onMediaButtonEvent - mediaButtonEvent: [%s]", mediaButtonEvent));
            // Returns false without calling the superclass implementation, so this override
            // handles no button itself.
            return false;
        }

        @Override
        public void onPlay() {

            Log.w(TAG, "onPlay");

            streamPlay();
        }

        @Override
        public void onPause() {

            Log.w(TAG, "onPause");

            streamStop();
        }

        @Override
        public void onStop() {

            Log.w(TAG, "onStop");

            streamStop();
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            Log.w(TAG, String.format("onCustomAction - action: [%s] extras: [%s]", action, extras));
        }

    };

    // Lifecycle methods
    @Override
    public void onCreate() {

        super.onCreate();

        Log.i(TAG, "Service starting up");

        // Created first so that the ACTION_CHANGE_STREAM and ACTION_CLOSE branches of
        // onStartCommand find a queue.
        networkChangedEventQueue = new NetworkChangedEventQueue(networkChangedEventReadyCallback);

        // Lets URLs with the icy scheme open through the decoder library's handler. streamPlay may
        // hand such URLs to the player.
        registerIcyStreamHandler();

        // Get the connection state
        lastNetworkState = Utils.isConnectedToNetwork(getApplicationContext()) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;

        // Store the urls for the streams
        Context context = getApplicationContext();
        // These are defaults from resources. configureFromIntent can overwrite them before any
        // play.
        streamUrlHigh = context.getString(R.string.stream_url_high);
        streamUrlLow = context.getString(R.string.stream_url_low);

        // Obtain audio manager
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        ComponentName eventReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
        // The media button receiver component is passed to the session. The session starts
        // inactive, and streamPlay activates it.
        sessionCompat = new MediaSessionCompat(getApplicationContext(), "StreamPlayerService", eventReceiver, null);
        sessionCompat.setCallback(sessionCallback);

        // Create the stream controller instance
        streamPlayer = new StreamPlayer(getApplicationContext());

        // Enable the default lockscreen image to be visible
        // You can change the image by altering this image within your resources
        defaultLockScreen();
    }

    /**
     * Installs a process-wide URL handler factory that only serves the icy protocol; returning
     * null for other protocols leaves the default handlers in use. Catching Throwable is what
     * covers the Error that URL throws when a factory is already set.
     */
    private void registerIcyStreamHandler() {
        try {

            Log.d(TAG, "Setting the ICY stream handler.");

            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                public URLStreamHandler createURLStreamHandler(String protocol) {

                    return "icy".equals(protocol) ? new IcyURLStreamHandler() : null;

                }

            });

        } catch (Throwable t) {
            // The factory can only be set once per process
        }
    }

    /**
     * Shuts the event queue down before the player is touched, then stops the stream and drops the
     * player. Once streamPlayer is null, onStartCommand ignores every intent.
     */
    @Override
    public void onDestroy() {

        Log.i(TAG, "Beginning destruction of service...");

        if (networkChangedEventQueue != null) {

            Log.d(TAG, "Shutting down the network changed event queue");

            networkChangedEventQueue.shutDown();

        }

        Log.v(TAG, "releasing player resources");

        if (streamPlayer != null) {

            // streamStop still runs the player's stop and deactivates the session. After the
            // player is nulled, later streamStop calls only log and return Success.
            streamStop();
            streamPlayer = null;

            Log.v(TAG, "Player resources have been released");

        } else {
            Log.w(TAG, "no player resources to release!");
        }

        // The media session lives as long as the service, so a later streamPlay can activate it again
        sessionCompat.release();

    }

    // Commands/bindings
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Routes each intent action to a transport or settings call. Any exception is logged
        // rather than thrown. Both return paths give START_NOT_STICKY, so the system does not
        // restart the service with a null intent after killing it.
        try {

            Log.i(TAG, String.format("onStartCommand received. intent=[%s]", intent));

            // Drops intents that have no action, as well as intents that arrive after onDestroy
            // released the player.
            if (intent == null || intent.getAction() == null || streamPlayer == null) {
                Log.w(TAG, String.format("Intent has no action and will be ignored - streamPlayer: [%s] intent: [%s]", streamPlayer, intent));
                return Service.START_NOT_STICKY;
            }

            switch (intent.getAction()) {

                case Utils.ACTION_PLAY:
                    // Extras are applied before playing, so a new URL or wifi-only flag takes
                    // effect for this same play.
                    configureFromIntent(intent);
                    streamPlay();
                    break;

                case Utils.ACTION_PAUSE:
                    streamStop();
                    break;

                case Utils.ACTION_PLAYPAUSE:

                    // Toggles on playerState. Buffering counts as playing, so a tap during
                    // buffering stops the stream.
                    if (isPlaying()) {
                        streamStop();
                    } else {
                        streamPlay();
                    }

                    break;

                case Utils.ACTION_CHANGE_STREAM_SOURCE_AND_PLAY:

                    Log.i(TAG, "Intent received to change stream source. Stopping player.");

                    // The stream is stopped first. onStreamStopped then sees the flag, applies
                    // this intent's extras and plays again.
                    changeStreamSourceAndPlay = true;

                    changeStreamSourceAndPlayIntent = intent;

                    streamStop();

                    break;

                case Utils.ACTION_CONFIGURE:
                    configureFromIntent(intent);
                    break;

                case Utils.ACTION_ANOMOLY:
                    // Passes an outside error to listeners as an AnomalyException. It uses
                    // EXTRA_INFORMATION when present; otherwise Utils.bundleInfoToString renders
                    // the whole extras bundle.
                    Bundle bundleExtras = intent.getExtras();
                    String info;

                    if (bundleExtras != null && bundleExtras.containsKey(Utils.EXTRA_INFORMATION)) {
                        info = bundleExtras.getString(Utils.EXTRA_INFORMATION);
                    } else {
                        info = Utils.bundleInfoToString(bundleExtras);
                    }
                    notifyListenersOfAnomaly(new AnomalyException(info));
                    break;

                case Utils.ACTION_CHANGE_VOLUME:
                    // -1 marks a missing extra, so level -1 can't be requested through this
                    // action. Level 0 is passed through.
                    int volumeLevel = intent.getIntExtra(Utils.EXTRA_VOLUME, -1);
                    if (volumeLevel != -1) {
                        setVolume(volumeLevel);
                    } else {
                        Log.w(TAG, "Failed to extrapolate volume level from CHANGE_VOLUME action, command ignored");
                    }
                    break;

                case Utils.ACTION_VOLUME_HARDWARE:
                    // Only reports the current level to listeners, which is 0 while muted. The
                    // volume itself is not changed.
                    notifyVolumeChanged();
                    break;

                case Utils.ACTION_MUTE:
                    // mute() schedules the unloader, so a mute from this action stops the stream
                    // after ten seconds unless an unmute comes first.
                    mute();
                    break;

                case Utils.ACTION_ATTENUATE:

                    // Integer division: a maximum of 15 sets 3, and a maximum of 7 sets 1.
                    int newVolume = getMaxVolume() / 4;

                    setVolume(newVolume);

                    break;

                case Utils.ACTION_WIFI_ONLY:
                    // This action can only enable wifi-only mode. Disabling it goes through
                    // EXTRA_WIFI_ONLY on PLAY or CONFIGURE.
                    setWifiOnlyMode(true);
                    break;

                case Utils.ACTION_CHANGE_STREAM:

                    // EXTRA_STATE must hold the exact name of a NetworkInfo.State constant. A
                    // missing or unknown name makes valueOf throw, and the outer catch logs it
                    // without queueing an event.
                    String networkState = intent.getStringExtra(Utils.EXTRA_STATE);

                    networkChangedEventQueue.add(new NetworkChangedEvent(NetworkInfo.State.valueOf(networkState)));

                    break;

                case Utils.ACTION_CLOSE:

                    // Teardown order: stop the queue, stop the stream, detach from the player, set
                    // Paused without notifying, release focus, tell listeners, remove the
                    // notification, then leave the foreground and stop the service.
                    Log.i(TAG, "Beginning shut down process - releasing player resources...");
                    if (networkChangedEventQueue != null) {
                        networkChangedEventQueue.shutDown();
                    }
                    streamStop();
                    streamPlayer.unregisterStreamPlayerListener();
                    // Set directly rather than through notifyListenersOfPlayerStateChange, because
                    // the listener was just unregistered from the player.
                    playerState = StreamState.Paused;

                    Log.i(TAG, "Abandon audio focus");
                    unregisterAudioFocus();

                    Log.i(TAG, "Beginning shut down process - notifying any listeners of termination process");

                    // Walks backwards by index, so a listener that removes itself in
                    // onServiceTermination does not shift the listeners still waiting to be
                    // called.
                    for (int i = listeners.size() - 1; i >= 0; i--) {

                        StreamPlayerServiceListener listener = listeners.get(i);

                        Log.v(TAG, String.format("Notifying listener of service termination: %s", listener));

                        listener.onServiceTermination();

                    }

                    final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(NOTIFICATION_ID);

                    Log.i(TAG, "Shutting down StreamPlayerService");

                    stopForeground(true);

                    stopSelf();

                    break;
            }

        } catch (Exception ex) {
            Log.e(TAG, String.format("Stream player service command: [%s]", intent), ex);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Applies only the extras that are present and leaves every other setting unchanged; a null
     * bundle changes nothing. URL changes take effect at the next streamPlay, not on a stream that
     * is already running.
     */
    private void configureFromIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null) {

            if (extras.containsKey(Utils.EXTRA_WIFI_ONLY)) {
                setWifiOnlyMode(extras.getBoolean(Utils.EXTRA_WIFI_ONLY));
            }

            if (extras.containsKey(Utils.EXTRA_WIFI_STREAM_HIGH)) {

                setStreamUrlHigh(extras.getString(Utils.EXTRA_WIFI_STREAM_HIGH));

            }

            if (extras.containsKey(Utils.EXTRA_WIFI_STREAM_LOW)) {
                setStreamUrlLow(extras.getString(Utils.EXTRA_WIFI_STREAM_LOW));

            }

            if (extras.containsKey(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE)) {

                // An unknown class name is logged, and the previously set class is kept.
                setCustomStreamPlayerServiceClass(extras.getString(Utils.EXTRA_CUSTOM_STREAMPLAYER_SERVICE));
            }

        }

    }

    /**
     * Called for each queued network event. Each branch either calls handled() directly, or starts
     * a play or stop whose player callback calls it because the caller set
     * handlingNetWorkChangedEvent.
     */
    public void handleNetworkStateChanged(NetworkInfo.State networkState) {

        // Enum compareTo compares declaration order, so 0 means the same state. For example, with
        // lastNetworkState CONNECTED, a CONNECTED event is marked handled at once.
        if (networkState.compareTo(lastNetworkState) != 0) {

            // Remember the new network state
            lastNetworkState = networkState;

            Log.v(TAG, String.format("handleNetworkStateChanged - networkState: [%s] handlingNetworkChanges: [%s]", networkState, handlingNetworkChanges));

            // lastNetworkState is updated even for the two ignored states. So DISCONNECTED, then
            // CONNECTING, then CONNECTED still treats the final CONNECTED as a change and acts on
            // it.
            if (networkState.compareTo(NetworkInfo.State.CONNECTING) != 0 && networkState.compareTo(NetworkInfo.State.DISCONNECTING) != 0) {

                /*
                Above conditions:

                    - DISCONNECTING is ignored

                    - CONNECTING !!! This command can be ignored from above, the play command will be issued once the connection is confirmed
                    as connected within the if block below
                 */

                if (NetworkInfo.State.CONNECTED == networkState) {

                    // Resumes only when an earlier disconnect stopped playback. If nothing was
                    // playing when the network dropped, reconnecting stays silent.
                    if (handlingNetworkChanges) {

                        Log.v(TAG, "handleNetworkStateChanged - resuming playback...");

                        streamPlay();

                    } else {
                        // Nothing to resume, so no player callback will mark the event handled
                        networkChangedEventQueue.handled();
                    }

                } else if (NetworkInfo.State.DISCONNECTED == networkState && isPlaying()) {

                    // handlingNetworkChanges is set after the stop, and streamPlay clears it only
                    // when a stream actually starts.
                    Log.v(TAG, "handleNetworkStateChanged - Stopping playback, NOTE: due to loss of network");

                    // Stop the stream
                    streamStop();

                    // Player will resume if this state is set to true
                    handlingNetworkChanges = true;

                } else {

                    // Reached for DISCONNECTED while nothing is playing, and for the SUSPENDED and
                    // UNKNOWN states.
                    Log.v(TAG, "handleNetworkStateChanged - Ensuring that there is no playback");

                    // Stop the stream; when nothing was playing no player callback will follow
                    if (streamStop() != CommandResult.Success) {
                        networkChangedEventQueue.handled();
                    }

                }

            } else {

                Log.w(TAG, String.format("handleNetworkStateChanged - state change ignored. Can't perform command while in state: %s. Setting event to handled.", networkState));
                networkChangedEventQueue.handled();
            }

        } else {
            Log.d(TAG, "Network state has not changed. Ignoring the network changed event and setting it to handled.");
            networkChangedEventQueue.handled();
        }

    }

    /*
    TRANSPORT CONTROL METHODS
     */
    public synchronized CommandResult streamPlay() {

        // Registers with the player and activates the session on every play, then picks a URL. For
        // example, wifi-only mode on mobile data returns WifiOnly without calling the player. With
        // no network at all the first check fails, so the low URL is tried and the player's result
        // decides.
        streamPlayer.registerStreamPlayerListener(this);

        sessionCompat.setActive(true);

        CommandResult result;

        if (isWifiOnlyModeEnabled() && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {

            result = CommandResult.WifiOnly;

        } else {

            String streamUrl;

            if (Utils.isConnectedToWifi(getApplicationContext())) {

                streamUrl = streamUrlHigh;

            } else {

                streamUrl = streamUrlLow;

            }

            boolean streamStarted = streamPlayer.streamPlay(streamUrl);

            // Only a started stream requests focus, clears the resume-after-reconnect flag and
            // lifts a mute. Failure leaves all three as they were.
            if (streamStarted) {

                registerAudioFocusIfNecessary();
                result = CommandResult.Success;
                handlingNetworkChanges = false;

                if (isMuted()) {
                    unmute();
                }

            } else {
                result = CommandResult.Failure;
            }

        }

        return result;

    }

    public synchronized CommandResult streamStop() {

        // Returns Success also when there is no player. The session is deactivated either way.
        CommandResult result = CommandResult.Success;

        if (streamPlayer != null) {

            boolean success = streamPlayer.streamStop();

            if (!success) {
                result = CommandResult.Failure;
            }

        } else {
            Log.w(TAG, "Stop command ignored because stream player is null!");
        }
        sessionCompat.setActive(false);
        return result;

    }

    public StreamState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        // Buffering counts as playing for toggles, disconnect handling and wifi-only checks.
        return playerState == StreamState.Buffering || playerState == StreamState.Playing;
    }

    public boolean isMuted() {
        return muted;
    }

    public void mute() {
        mute(true);
    }

    /**
     * Mutes the system music stream through AudioManager, not just this player, and does nothing
     * if the service has already muted. Only when autoPauseStream is true is the ten-second
     * unloader scheduled.
     */
    public void mute(boolean autoPauseStream) {

        Log.v(TAG, "StreamAction: MUTE");

        try {
            if (!muted) {

                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                muted = true;

                if (autoPauseStream) {
                    initializeUnloader();
                }

                for (StreamPlayerServiceListener listener : listeners) {
                    listener.onMute();
                }

            } else {
                Log.w(TAG, String.format("streamMute command ignored. muted: [%s]", muted));
            }

        } catch (Exception ex) {
            Log.e(TAG, "There was a problem while muting the stream", ex);
        }

    }

    /**
     * A pending unloader is cancelled and the still-running stream becomes audible. If the
     * unloader already stopped the stream, or none was scheduled, reloadPlayer starts playback
     * again. Listeners get onUnMute even when the call was ignored.
     */
    public void unmute() {

        Log.v(TAG, "StreamAction: UNMUTE");

        try {
            if (muted) {

                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                muted = false;

                if (streamUnloader != null && !unloaderRun) {
                    cancelUnloader();
                } else {
                    reloadPlayer();
                }

            } else {
                Log.w(TAG, String.format("streamUnmute command ignored. muted: [%s]", muted));
            }

        } catch (Exception ex) {
            Log.e(TAG, "There was a problem while muting the stream", ex);
        }

        for (StreamPlayerServiceListener listener : listeners) {
            listener.onUnMute();
        }

    }

    /**
     * Schedules at most one stop: a second mute while the timer exists adds nothing. For example,
     * mute at 0 s and unmute at 4 s cancels the stop, while an unmute at 12 s finds unloaderRun
     * true and plays again.
     */
    private void initializeUnloader() {

        if (streamUnloader == null) {

            streamUnloader = new Timer();

            unloaderRun = false;

            // Milliseconds, so the log shows 10000 / 1000 = 10 seconds.
            int countdownTimerDuration = 10000;

            Log.v(TAG, String.format("Stream muted, initializing stream unloader to occur in %s seconds", countdownTimerDuration / 1000));

            streamUnloader.schedule(new TimerTask() {

                @Override
                public void run() {

                    // This runs on the Timer thread, not the main thread. streamStop is
                    // synchronized, and unloaderRun is volatile so that unmute sees it.
                    streamStop();
                    unloaderRun = true;

                    Log.i(TAG, "Stream unloader run has executed & the stream has been paused");
                }

            }, countdownTimerDuration);

        }

    }

    /**
     * A cancelled Timer cannot schedule new tasks, so the reference is dropped and the next mute
     * creates a fresh Timer.
     */
    private void cancelUnloader() {

        Log.v(TAG, "StreamAction: Cancel unloader");

        if (streamUnloader != null) {

            streamUnloader.cancel();
            streamUnloader.purge();
            streamUnloader = null;
            unloaderRun = false;

            Log.i(TAG, "Unloader Cancelled");

        } else {
            Log.w(TAG, "Unloader is null, perhaps this is being called unintentionally?");
        }

    }

    /**
     * Discards the spent or absent timer so a later mute can schedule a new one, then starts
     * playback.
     */
    private void reloadPlayer() {

        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        unloaderRun = false;
        if (streamUnloader != null) {
            streamUnloader.cancel();
        }
        streamUnloader = null;
        streamPlay();

    }

    public int getVolume() {
        // Reports 0 while the service has muted, whatever level is stored.
        return muted ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setVolume(int newVolume) {
        // Flag 0 asks AudioManager for no volume UI or sound on the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
    }

    public void setStreamUrlHigh(String streamUrl) {
        streamUrlHigh = streamUrl;
    }

    public void setStreamUrlLow(String streamUrl) {
        streamUrlLow = streamUrl;
    }

    protected static void setCustomStreamPlayerServiceClass(String className) {
        try {

            // The class is loaded by name each time this is called. A name that fails to load
            // keeps the previous class.
            streamPlayerServiceClass = Class.forName(className);

        } catch (ClassNotFoundException ex) {
            Log.e(TAG, "Class not found", ex);
        }

    }

    protected static void setCustomStreamPlayerServiceClass(Class customStreamPlayerServiceClass) {
        streamPlayerServiceClass = customStreamPlayerServiceClass;
    }

    protected static Class getStreamPlayerServiceClass() {
        return streamPlayerServiceClass;
    }

    public void setWifiOnlyMode(boolean enabled) {
        Log.i(TAG, String.format("WifiOnlyMode is now %s", enabled ? "enabled" : "disabled"));
        wifiOnly = enabled;

        // Enabling wifi-only mode while playing on a non-wifi network stops playback at once.
        // Disabling it never starts playback.
        if (isPlaying() && enabled && Utils.isConnectedToNetwork(getApplicationContext()) && !Utils.isConnectedToWifi(getApplicationContext())) {
            Log.i(TAG, "Stopping playback due to wifi only mode being enabled");
            streamStop();
        }

    }

    public boolean isWifiOnlyModeEnabled() {
        return wifiOnly;
    }

    private void notifyVolumeChanged() {

        for (StreamPlayerServiceListener listener : listeners) {
            // Reads getVolume for each listener, so a muted service reports 0 to all of them.
            listener.onVolumeChanged(getVolume());
        }

    }

    public int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private void notifyListenersOfPlayerStateChange(StreamState newState) {

        Log.v(TAG, String.format("Statechange: %s", newState));

        // Drops repeated states, so two onBuffering calls in a row notify listeners only once.
        if (playerState != newState) {

            playerState = newState;

            for (StreamPlayerServiceListener listener : listeners) {
                listener.onStreamPlayerStateChanged(playerState);
            }

        } else {
            Log.v(TAG, "State update notification not sent cause state hasn't changed");
        }

    }

    private void notifyListenersOfAnomaly(Throwable anomoly) {

        for (StreamPlayerServiceListener listener : listeners) {
            listener.onStreamPlayerServiceAnomaly(anomoly);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Registering on bind as well as on play lets player callbacks reach this service before
        // the first streamPlay. Every bind returns the same binder.
        streamPlayer.registerStreamPlayerListener(this);
        return binder;

    }

    @Override
    public void onStreamStarted() {

        // The state becomes Playing before the song refresh, so the rebuilt notification, whose
        // button comes from isPlaying(), shows pause. After that, a network event that asked for
        // this start is finished.
        notifyListenersOfPlayerStateChange(StreamState.Playing);
        updateSongAndNotifyListeners(currentSong);

        if (handlingNetWorkChangedEvent) {

            handlingNetWorkChangedEvent = false;
            networkChangedEventQueue.handled();

        }

    }

    @Override
    public void onStreamStopped() {

        // unregisterAudioFocus runs before a pending source change, so the streamPlay below
        // requests focus afresh.
        notifyListenersOfPlayerStateChange(StreamState.Paused);

        unregisterAudioFocus();

        Context context = getApplicationContext();
        updateNotification(context, context.getString(R.string.paused), false);
        // false leaves the paused notification visible while the service leaves the foreground.
        stopForeground(false);

        if (changeStreamSourceAndPlay) {

            Log.i(TAG, String.format("Stream source urls must change and player must restart. Intent=[%s]", changeStreamSourceAndPlayIntent));

            configureFromIntent(changeStreamSourceAndPlayIntent);

            // The flag and intent are cleared before streamPlay, so a later stop of the restarted
            // stream does not replay the same intent.
            changeStreamSourceAndPlay = false;
            changeStreamSourceAndPlayIntent = null;

            streamPlay();

        }

        if (handlingNetWorkChangedEvent) {

            handlingNetWorkChangedEvent = false;
            networkChangedEventQueue.handled();

        }

    }

    @Override
    public void onBuffering() {

        notifyListenersOfPlayerStateChange(StreamState.Buffering);


    }

    @Override
    public void onPlayerException(Throwable throwable) {

        // Paused is set before the error is passed on, so a listener that reads getState inside
        // onPlayerException sees Paused.
        notifyListenersOfPlayerStateChange(StreamState.Paused);

        for (StreamPlayerServiceListener listener : listeners) {
            listener.onPlayerException(throwable);
        }

    }

    @Override
    public void onSongChanged(Song currentSong) {

        // Songs reported by the player also refresh the lock screen art. The one-argument
        // changeSongMeta used by clients does not.
        changeSongMeta(currentSong, true);

    }

    /**
     * Builds the notification line from the song. For example, track Intro with artist Band gives
     * "Intro - Band"; one field alone gives that field, and neither gives an empty line. A null
     * song stores null, posts no notification and tells listeners with notificationUpdated false.
     */
    private void updateSongAndNotifyListeners(Song currentSong) {

        this.currentSong = currentSong;

        boolean notificationUpdated = false;

        if (currentSong != null) {

            String notificationText = "";

            if (!TextUtils.isEmpty(currentSong.track)) {

                if (!TextUtils.isEmpty(currentSong.artist)) {
                    notificationText = currentSong.track + " - " + currentSong.artist;
                } else {
                    notificationText = currentSong.track;
                }

            } else if (!TextUtils.isEmpty(currentSong.artist)) {

                notificationText = currentSong.artist;

            }

            Notification notification = updateAndReturnNotification(getApplicationContext(), notificationText, isPlaying());
            // startForeground runs for every non-null song, which reposts the notification with
            // the current play or pause button.
            startForeground(NOTIFICATION_ID, notification);

            notificationUpdated = true;

        }

        for (StreamPlayerServiceListener listener : listeners) {

            listener.onSongChanged(currentSong, notificationUpdated);

        }

    }

    public void changeSongMeta(Song currentSong) {
        // Updates the stored song, the notification and listeners, but leaves the lock screen art
        // unchanged.
        changeSongMeta(currentSong, false);
    }

    public void changeSongMeta(final Song currentSong, final boolean updateLockScreen) {

        // Work runs on an AsyncTask background thread because the lock screen path downloads album
        // art, and any Throwable is only logged. A null song with updateLockScreen set resets the
        // art to the default.
        AsyncTask asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {

                try {

                    updateSongAndNotifyListeners(currentSong);

                    if (updateLockScreen) {

                        if (currentSong != null) {

                            updateLockScreenAlbumArt(currentSong);

                        } else {

                            defaultLockScreen();

                        }

                    }
                } catch (Throwable t) {
                    Log.i(TAG, "There was a problem updating the current song info");
                }

                return null;
            }

        };

        asyncTask.execute();

    }

    public void changeSongMeta(final Song song, final String albumArtUrl) {

        // Uses the given art URL directly, with no lookup. A null song throws inside the task at
        // song.artist, and that error is only logged.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                try {
                    updateSongAndNotifyListeners(song);
                    updateLockScreenAlbumArt(song.artist, song.track, albumArtUrl);
                } catch (Throwable t) {
                    Log.e(TAG, "There was a problem updating the current song info", t);
                }

                return null;
            }

        }.execute();

    }

    // This method will close the service & stream
    public void initiateShutDown() {

        // Goes through the ACTION_CLOSE branch of onStartCommand, so a shutdown from a client runs
        // the same teardown as the notification's close button.
        Intent mIntent = new Intent(this, getStreamPlayerServiceClass());
        mIntent.setAction(Utils.ACTION_CLOSE);
        startService(mIntent);

    }

    public void updateLockScreenAlbumArt(Song song) {

        // Looks the art URL up through AlbumArtUtil. A null or empty result, or any exception,
        // falls back to the default image. The download happens on the calling thread.
        String albumArtUrlString = null;

        try {

            Log.i(TAG, "Sourcing album art for lock screen...");
            albumArtUrlString = AlbumArtUtil.getAlbumArt(song);

            if (TextUtils.isEmpty(albumArtUrlString)) {

                Log.v(TAG, "No album art found...");
                defaultLockScreen();

            } else {

                updateLockScreenAlbumArt(song.artist, song.track, albumArtUrlString);

            }

        } catch (Exception e) {
            Log.e(TAG, String.format("There was a problem downloading album art - albumArtUrlString: [%s]", albumArtUrlString), e);
            defaultLockScreen();
        }

    }

    public void updateLockScreenAlbumArt(String artist, String track, String albumArtUrlString) {

        try {

            Log.i(TAG, String.format("Updating the lock screen with album art: %s", albumArtUrlString));
            // Opens and decodes on the calling thread. If BitmapFactory can't decode the stream it
            // returns null, and the default art is used.
            URL albumArtUrl = new URL(albumArtUrlString);
            InputStream albumArtStream = albumArtUrl.openConnection().getInputStream();
            Bitmap albumImage = BitmapFactory.decodeStream(albumArtStream);
            albumArtStream.close();

            if (albumImage != null) {

                updateLockScreenAlbumArt(artist, track, albumImage);

            } else {

                Log.e(TAG, "Invalid image, reverting to default lock screen image...");
                defaultLockScreen();

            }

        } catch (Exception e) {
            Log.e(TAG, String.format("There was a problem updating lock screen imagery, reverting to default lockscreen image - albumArtUrlString: [%s]", albumArtUrlString), e);
            defaultLockScreen();
        }

    }

    public void updateLockScreenAlbumArt(String artist, String track, Bitmap albumImage) {

        try {

            // An empty artist or title is left out of the metadata. The bitmap is always set, even
            // when it is null.
            final MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();

            if (!TextUtils.isEmpty(artist)) {
                bob.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            }

            if (!TextUtils.isEmpty(track)) {
                bob.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track);
            }

            bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumImage);

            sessionCompat.setMetadata(bob.build());

        } catch (Exception e) {
            Log.e(TAG, String.format("There was a problem updating lock screen imagery with supplied bitmap, reverting to default lockscreen image - albumImage: [%s]", albumImage), e);
            defaultLockScreen();
        }

    }

    public void defaultLockScreen() {

        Log.i(TAG, "defaulting lock screen");

        // Replaces all session metadata, so artist and title are cleared along with the art.
        MediaMetadataCompat.Builder bob = new MediaMetadataCompat.Builder();
        bob.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.lockscreen));
        sessionCompat.setMetadata(bob.build());

    }

    private void registerAudioFocusIfNecessary() {
        // Registers the receiver and requests focus once per play; later plays skip this step
        // while the flag is set. The flag is set even when focus is refused, so
        // unregisterAudioFocus still unregisters the receiver and abandons the request.
        if (!audioFocusRegistered) {

            Log.v(TAG, "Requesting audio focus & registering receivers");

            IntentFilter mediaButtonIntentFilter = new IntentFilter();
            mediaButtonIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            mediaButtonIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mediaButtonIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

            mediaButtonBroadcastReceiver = new MediaButtonReceiver();
            registerReceiver(mediaButtonBroadcastReceiver, mediaButtonIntentFilter);

            Log.v(TAG, "Registering event receiver & remote control client, & requesting audio focus");

            // Requests long-term focus for the music stream. audioFocusChangeListener then handles
            // every later loss or regain.
            int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                Log.i(TAG, "Audio request granted!");

            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {

                Log.w(TAG, "Failed to get audio focus");

            } else {

                // Any result other than granted or failed is logged as delayed.
                Log.i(TAG, "Audio focus granted, but delayed...");

            }

            audioFocusRegistered = true;

        }
    }

    /**
     * The broadcast receiver and audio focus are only released when audioFocusRegistered is true,
     * which keeps unregisterReceiver from throwing on a receiver that was never registered.
     * Synchronized, as the decoder thread's onStreamStopped and the main thread can both call it.
     */
    private synchronized void unregisterAudioFocus() {

        Log.v(TAG, "Abandoning audio focus & releasing receivers");

        if (audioFocusRegistered) {

            unregisterReceiver(mediaButtonBroadcastReceiver);
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioFocusRegistered = false;

        } else {
            Log.w(TAG, "Audio focus not registered!");
        }

    }

    public Song getCurrentSong() {
        return currentSong;
    }

    private void updateNotification(Context currContext, String text, boolean isPlaying) {

        // Posts without entering the foreground. onStreamStopped uses this path for the paused
        // text.
        Notification notification = updateAndReturnNotification(currContext, text, isPlaying);
        NotificationManager mNotificationManager = (NotificationManager) currContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }

    private Notification updateAndReturnNotification(Context currContext, String text, boolean isPlaying) {

        // Play pause action
        NotificationCompat.Action action;

        // Rebuilds the whole notification on each call. The first button follows isPlaying (pause
        // while playing, play otherwise), the second always closes, and tapping the body opens the
        // app's launch activity.
        Intent openApp = currContext.getPackageManager().getLaunchIntentForPackage(currContext.getPackageName());
        openApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and refreshes its
        // contents.
        PendingIntent openAppPending = PendingIntent.getActivities(currContext, 0, new Intent[]{openApp}, PendingIntent.FLAG_UPDATE_CURRENT);

        if (isPlaying) {

            action = generateAction(currContext, android.R.drawable.ic_media_pause, currContext.getString(R.string.notification_command_pause), Utils.ACTION_PAUSE);

        } else {

            action = generateAction(currContext, android.R.drawable.ic_media_play, currContext.getString(R.string.notification_command_play), Utils.ACTION_PLAY);

        }

        // Construct the style and builder
        Notification notification;

        android.support.v7.app.NotificationCompat.Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(currContext);

        mBuilder.setSmallIcon(R.drawable.ic_notification_small);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(currContext.getResources(), R.drawable.ic_notification_large));
        // MediaStyle ties the notification to the session token. It is skipped for the one
        // manufacturer that supportsCompatMediaStyle excludes.
        if (supportsCompatMediaStyle()) {
            mBuilder.setStyle(new android.support.v7.app.NotificationCompat.MediaStyle().setMediaSession(sessionCompat.getSessionToken()));
        }

        mBuilder.setContentTitle(currContext.getString(R.string.notificationAppName));
        mBuilder.setContentText(text);
        mBuilder.setOngoing(true);

        // Add buttons
        mBuilder.addAction(action);
        mBuilder.addAction(generateAction(currContext, R.drawable.abc_ic_clear_mtrl_alpha, currContext.getString(R.string.notification_command_close), Utils.ACTION_CLOSE));

        // Finish up step of building..
        mBuilder.setContentIntent(openAppPending);

        // setPriority is only applied when the API level is above 15.
        if (Build.VERSION.SDK_INT > 15) {
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        notification = mBuilder.build();

        return notification;

    }

    public static boolean supportsCompatMediaStyle() {
        String deviceMake = Build.MANUFACTURER.toLowerCase();
        return !"huawei".equals(deviceMake);
    }

    private static NotificationCompat.Action generateAction(Context context, int icon, String title, String intentAction) {
        // Every action uses request code 1. Intent matching includes the action, so each button
        // still gets its own PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one for
        // the same action.
        Intent intent = new Intent(context, getStreamPlayerServiceClass());
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }


    /**
     * Handed to bound clients from onBind. It gives direct access to the service and to the
     * listener list used by every notify loop.
     */
    public class StreamPlayerServiceBinder extends Binder implements StreamPlayerServiceMonitor {

        public StreamPlayerService getService(Context context) {
            return StreamPlayerService.this;
        }

        @Override
        public void registerListener(StreamPlayerServiceListener listener) {
            // The list allows duplicates, so a listener registered twice gets two callbacks per
            // event. removeListener removes only one occurrence.
            listeners.add(listener);
        }

        @Override
        public void removeListener(StreamPlayerServiceListener listener) {
            listeners.remove(listener);
        }
    }

}
