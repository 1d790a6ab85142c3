package com.renravio.stream;

/**
 * Interface which all listeners of the StreamPlayerService must implement.
 * @see StreamPlayerService
 */
public interface StreamPlayerServiceListener {
    /**
     * Called when there is an exception in the audio player.
     * @param cause the cause of the {@link Throwable} exception in the audio player.
     */
    void onPlayerException(Throwable cause);

    /**
     * Called when the StreamPlayerService has changed state.
     * @param newState the new state of the StreamPlayerService
     */
    void onStreamPlayerStateChanged(StreamState newState);

    /**
     * Called when the meta data for the stream has changed.
     */
    void onSongChanged(Song song, boolean notificationUpdated);

    /**
     * Called when an anomaly (unexpected behaviour) in the StreamPlayerService has occurred.
     * @param cause the cause of the anomaly (unexpected behaviour) that has occurred.
     */
    void onStreamPlayerServiceAnomaly(Throwable cause);

    /**
     * Called when the StreamPlayerService gets terminated.
     */
    void onServiceTermination();

    /**
     * Called when the volume has changed.
     * @param newVolume the new Volume.
     */
    void onVolumeChanged(int newVolume);

    /**
     * Called when the volume has been muted.
     */
    void onMute();

    /**
     * Called when the volume has been unmuted.
     */
    void onUnMute();
}
