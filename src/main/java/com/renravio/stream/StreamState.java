package com.renravio.stream;

/**
 * Enum that represents the possible states of the {@link StreamPlayerService}.  The following are the available values.
 * {@link #Playing}
 * {@link #Paused}
 * {@link #Buffering}
 */
public enum StreamState {
    /**
     * The state when audio is currently playing.
     */
    Playing,
    /**
     * The state when audio is not currently playing.
     */
    Paused,
    /**
     * The state while the audio stream is being buffered.
     */
    Buffering
}
