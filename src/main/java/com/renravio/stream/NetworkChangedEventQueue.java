/*
 * Passes network-change events to a callback one at a time, in arrival order. add enqueues and
 * calls process, which dispatches the head event only when no event is in flight. processEvent
 * marks the event as processing and runs the callback on a new thread. The event stays at the head
 * until the consumer calls handled(). handled() marks it handled and re-runs process, which
 * removes it and dispatches the next. The processing flag and the queue are guarded by one
 * reentrant lock shared by all these methods.
 */
package com.renravio.stream;

import android.util.Log;

import com.renravio.stream.callback.NetworkChangedEventReadyCallback;
import com.renravio.stream.model.NetworkChangedEvent;

import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class responsible for queueing network state changes on separate threads ensuring no events are
 * missed
 */
public class NetworkChangedEventQueue {

    private static final String TAG = "NetworkChangedEventQ";
    private Queue<NetworkChangedEvent> networkChangedEventQueue;
    /**
     * True from the moment an event is dispatched until handled() or shutDown() resets it. While
     * true, further adds only queue up.
     */
    private boolean processing;
    private ReentrantLock processingLock;
    private NetworkChangedEventReadyCallback callback;

    public NetworkChangedEventQueue(NetworkChangedEventReadyCallback callback){
        this.networkChangedEventQueue = new ConcurrentLinkedQueue<>();
        this.processingLock = new ReentrantLock();
        this.callback = callback;
    }

    public void add(NetworkChangedEvent networkChangedEvent){
        networkChangedEventQueue.add(networkChangedEvent);
        process();
    }

    private void process() {
        processingLock.lock();
        try {
            if (!processing){
                processing = true;
                if(!networkChangedEventQueue.isEmpty())
                    processEvent(networkChangedEventQueue.peek());
                else{
                    Log.d(TAG, "NetworkChangedEventQueue is empty. Nothing more to process");
                    processing = false;
                }
            }
            else
                Log.d(TAG, "NetworkChangedEventQueueEvent is already processing.");
        }
        finally {
            processingLock.unlock();
        }
    }

    private void processEvent(final NetworkChangedEvent event){
        // Processing but not yet handled means the callback is still running, so there is nothing
        // to do.
        if(event.isProcessing() && !event.isHandled() || (!event.isProcessing() && event.isHandled())) {/* nothing to do */}
        else if(event.isProcessing() && event.isHandled()) {
            // This lock is already held by this thread when reached from process(). The reentrant
            // lock lets it be taken again instead of deadlocking.
            processingLock.lock();
            try {
                processing = false;
                networkChangedEventQueue.remove();
                // After the finished head is removed, the next event is dispatched at once, or
                // processing is cleared when the queue is empty.
                process();
            }
            finally {
                processingLock.unlock();
            }
        }

        if(!event.isProcessing() && !event.isHandled()) {
            event.setIsProcessing(true);
            // The callback runs on a fresh thread, so the caller does not wait for it. The
            // consumer must call handled() afterwards or the queue stalls.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callback.onNetworkChangedEventReady(event);
                }
            }).start();
        }
    }

    /**
     * Must be called once when the callback for the head event finishes. It marks that event
     * handled so the following process() removes it.
     */
    public void handled(){
        processingLock.lock();
        try {
            processing = false;
            if(!networkChangedEventQueue.isEmpty()) {
                NetworkChangedEvent event = networkChangedEventQueue.peek();
                Log.d(TAG, String.format(Locale.ENGLISH, "Setting event to be handled. event=[%s]", event.getNetworkState()));
                event.setIsHandled(true);
            }
            process();
        }
        finally {
            processingLock.unlock();
        }
    }

    /**
     * Clears under the lock, so it cannot empty the queue in the middle of a process() or
     * handled() call.
     */
    public void shutDown() {
        processingLock.lock();
        try {
            processing = false;
            networkChangedEventQueue.clear();
        }
        finally {
            processingLock.unlock();
        }
    }
}
