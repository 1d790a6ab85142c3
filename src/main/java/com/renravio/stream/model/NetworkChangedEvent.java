/*
 * Holds the network state captured at construction, plus handled and processing flags that start
 * false and change only through their setters.
 */
package com.renravio.stream.model;

import android.net.NetworkInfo;

public class NetworkChangedEvent {

    private boolean handled;
    private boolean processing;
    private NetworkInfo.State networkState;

    public NetworkChangedEvent(NetworkInfo.State networkState) {
        this.networkState = networkState;
        this.handled = false;
        this.processing = false;
    }

    public NetworkInfo.State getNetworkState() {
        return networkState;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * The boxed Boolean is unboxed on assignment, so passing null throws NullPointerException; the
     * same holds for setIsProcessing.
     */
    public void setIsHandled(Boolean handled) {
        this.handled = handled;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setIsProcessing(Boolean processing) {
        this.processing = processing;
    }
}
