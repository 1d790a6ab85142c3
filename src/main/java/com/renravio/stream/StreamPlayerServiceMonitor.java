package com.renravio.stream;

import android.content.Context;

/**
 * Interface for objects that monitor the StreamPlayerService.
 */
public interface StreamPlayerServiceMonitor {
    /**
     * Registers a listener to be called on StreamPlayerService events.
     * @param listener the listener to be registered as a listener.
     */
    void registerListener(StreamPlayerServiceListener listener);

    /**
     * Unregisters a listener so that it is no longer called on StreamPlayerService events.
     * @param listener the listener to be unregistered as a listener.
     */
    void removeListener(StreamPlayerServiceListener listener);

    /**
     * Gets the currently running instance of the {@link StreamPlayerService}.
     * @param context the current context.
     * @return the instance of the currently running instance of the {@link StreamPlayerService}.
     */
    StreamPlayerService getService(Context context);
}
