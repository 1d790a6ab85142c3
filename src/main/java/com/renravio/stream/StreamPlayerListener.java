package com.renravio.stream;

/**
 * Interface which all listeners of the StreamPlayer must implement.
 * @see StreamPlayer
 */
public interface StreamPlayerListener {
    /**
     * Called when playback of the stream has started.
     */
    void onStreamStarted();

    /**
     * Called when playback of the stream has stopped.
     */
    void onStreamStopped();

    /**
     * Called when the stream is being buffered.
     */
    void onBuffering();

    /**
     * Called when there is an exception in the audio player.
     * @param cause the cause of the {@link Throwable} exception in the audio player.
     */
    void onPlayerException(Throwable cause);

    /**
     * Called when the meta data for the stream has changed.
     */
    void onSongChanged(Song song);
}
