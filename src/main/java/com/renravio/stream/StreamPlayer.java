/*
 * Plays an audio stream URL through an AACPlayer and reports its progress to one optional
 * StreamPlayerListener. streamPlay and streamStop set the isPlaying and stopRequested flags. The
 * player callback reads these flags to decide whether a start or stop report belongs to the
 * current session. The callback also parses "Artist - Title" metadata into a Song. Every listener
 * call is null-checked.
 */
package com.renravio.stream;

import android.content.Context;
import android.media.AudioTrack;
import android.util.Log;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

/**
 * Class that implements the streaming functionality on the AACPlayer.
 */
public class StreamPlayer {
    private StreamPlayerListener listener;
    private Context currContext;
    private AACPlayer player;
    private static final String TAG = "StreamPlayer";
    private boolean isPlaying;
    /**
     * Set by streamStop so that the next playerStopped can be told apart from the end of a newer
     * session.
     */
    private boolean stopRequested;

    private PlayerCallback playerCallback = new PlayerCallback() {
        // Remembers whether an underrun was already reported. This gives one onBuffering per
        // underrun and one onStreamStarted when audio returns.
        private boolean changedIntoBuffing;

        @Override
        public void playerStarted() {
            Log.v(TAG, "playerStarted playback");
            // If streamStop ran before the decoder finished starting, isPlaying is false, so the
            // player is stopped rather than reported as started.
            if (isPlaying) {
                if (null != listener)
                    listener.onStreamStarted();
            } else {
                Log.w(TAG, "playerStarted: CANCELLED - most likely cause is that the player was started then subsequently stopped before sufficient buffering had completed.");
                player.stop();
            }
        }

        @Override
        public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {

            // The field is named through StreamPlayer.this because the isPlaying parameter shadows
            // it; the parameter is not used.
            if(StreamPlayer.this.isPlaying) {
                // Buffer sizes 500, 0, 0, 300 give onBuffering at the first 0 only, then
                // onStreamStarted at 300.
                if (audioBufferSizeMs == 0 && !changedIntoBuffing) {
                    changedIntoBuffing = true;
                    if (null != listener) {
                        Log.v(TAG, "Buffering...");
                        listener.onBuffering();
                    }
                } else if (audioBufferSizeMs > 0 && changedIntoBuffing) {
                    changedIntoBuffing = false;
                    if (null != listener) {
                        Log.v(TAG, "Resuming playback...");
                        listener.onStreamStarted();
                    }
                }
            }
        }

        @Override
        public void playerStopped(int perf) {
            Log.v(TAG, "playerStopped playback");
            // A stop that the stopped session reports after a new play began belongs to that
            // session alone, so the new one keeps playing.
            if (stopRequested && isPlaying) {
                stopRequested = false;
                return;
            }
            // With no newer play pending (stopRequested true or false, isPlaying false), all state
            // is reset and the listener hears onStreamStopped.
            stopRequested = false;
            isPlaying = false;
            changedIntoBuffing = false;

            if (null != listener)
                listener.onStreamStopped();
        }

        @Override
        public void playerException(Throwable t) {
            try {

                Log.e(TAG, "There was an exception while playing the stream", t);

                // Clearing isPlaying lets the next streamPlay start again instead of being ignored
                // as already playing. The surrounding catch keeps a failing listener from throwing
                // back into the player.
                isPlaying = false;

                if (null != listener)
                    listener.onPlayerException(t);

            }catch (Exception ex){
                Log.e(TAG, "Error in Exception call back:" + ex.getMessage());
            }
        }

        @Override
        public void playerMetadata(final String key, final String value) {
            updateMeta(key, value);
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack track) {
        }
    };

    /**
     * Initialises a new instance of {@link StreamPlayer}.
     * @param context the current context.
     */
    public StreamPlayer(Context context) {
        try {
            // Only the application context is kept; it is used for the network checks in
            // streamPlay. If this fails, currContext stays null.
            currContext = context.getApplicationContext();
        }catch (Exception ex) {
            Log.e(TAG, "There was a problem initializing the StreamPlayer", ex);
        }
    }

    /**
     * Registers a listener to be called on StreamPlayer events.
     * @param listener the listener to be registered as a listener.
     */
    public void registerStreamPlayerListener(StreamPlayerListener listener){
        this.listener = listener;
    }

    /**
     * Unregisters a listener so that it is no longer called on StreamPlayer events.
     */
    public void unregisterStreamPlayerListener()
    {
        this.listener = null;
    }

    /**
     * Plays the url passed in.
     * @param streamUrl the URL of the stream to play.
     * @return true if playback was started by this call.  If the player is already playing or is not connected to a network, false is returned.
     */
    public boolean streamPlay(String streamUrl) {
        boolean isSuccessful = false;



        try {
            // The player is created lazily, once, and reused for later plays with the same
            // callback.
            if (null == player){
                Log.i(TAG, "Player is null! (re)initializing the player");
                player = new AACPlayer();
                player.setPlayerCallback(playerCallback);
            }

            boolean isConnectedToNetwork = Utils.isConnectedToNetwork(currContext);
            boolean isConnectedToWifi = Utils.isConnectedToWifi(currContext);

            if (isConnectedToNetwork){
                if (isPlaying)
                    Log.w(TAG, "streamPlay: PLAY ignored - ALREADY PLAYING");
                else{
                    Log.v(TAG, String.format("StreamAction: PLAY url: [%s] connection:[%s]", streamUrl, isConnectedToWifi ? "wifi" : "mobile"));
                    // isPlaying is set before playAsync so that a streamStop during buffering is
                    // honoured. The listener hears onBuffering before any start.
                    isPlaying = true;
                    isSuccessful = true;
                    if (null != listener)
                        listener.onBuffering();

                    player.playAsync(streamUrl, 64);
                }
            }
            else {
                Log.w(TAG, "streamPlay: PLAY ignored - NOT CONNECTED TO NETWORK");
            }

        } catch (Exception ex) {

            Log.e(TAG, "There was a problem trying to play the stream", ex);
        }
        return isSuccessful;
    }

    /**
     * Stops the stream if it is currently playing.
     * @return true if the stream was stopped successfully.
     */
    public boolean streamStop() {
        boolean isSuccessful = false;
        try {
            // Stopping with no player or no active play returns false and changes nothing.
            if (player == null || !isPlaying){
                Log.w(TAG, String.format("streamStop command ignored. player: [%s] isPlaying: [%s]", player, isPlaying));
            }
            else {
                isPlaying = false;
                // Both flags are set before player.stop() so the callbacks it triggers see them.
                stopRequested = true;
                player.stop();
                isSuccessful = true;
                Log.v(TAG, "StreamAction: STOP has been actioned.");
            }
        } catch (Exception ex){
            Log.e(TAG,"There was a problem stopping the stream", ex);
        }
        return isSuccessful;
    }

    private void updateMeta(final String key, final String value) {
        try {
            // Only these three metadata keys can change the song.
            if ((null != key && ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)))) {
                Song newSong = null;
                // "Adele - Hello" splits into artist "Adele" and track "Hello". Text after a
                // second " - " is dropped, so "A - B - C" gives artist A, track B. "unknown" in
                // any case, and values without " - ", report nothing.
                if (value.toUpperCase().compareTo("UNKNOWN") != 0 && value.contains(" - ")) {
                    String[] songParts = value.split(" - ");
                    newSong = new Song(songParts[1], songParts[0]);
                }
                if (null != newSong) {
                    Log.v(TAG, String.format("Meta information update - key: [%s] value: [%s]", key, value));
                    if (null != listener) {
                        listener.onSongChanged(newSong);
                    }
                }
            }
        } catch (Exception ex) {
            // Metadata errors are logged at info level and the listener is not called.
            Log.i(TAG, "Update meta failed: " + ex.getMessage());
        }
    }
}
