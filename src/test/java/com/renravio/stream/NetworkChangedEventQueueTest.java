/*
 * Checks that NetworkChangedEventQueue passes its events to the callback one at a time, in the
 * order added, and holds each next event until handled() is called.
 */
package com.renravio.stream;

import android.net.NetworkInfo;

import com.renravio.stream.model.NetworkChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangedEventQueueTest {

    @Test
    public void eventsRunOneAtATimeInArrivalOrder() throws Exception {
        // Dispatch may happen on another thread, so results are gathered in a blocking queue and
        // read with timeouts.
        final BlockingQueue<NetworkInfo.State> dispatched = new LinkedBlockingQueue<>();
        NetworkChangedEventQueue queue = new NetworkChangedEventQueue(event -> dispatched.add(event.getNetworkState()));
        queue.add(new NetworkChangedEvent(NetworkInfo.State.DISCONNECTED));
        queue.add(new NetworkChangedEvent(NetworkInfo.State.CONNECTING));
        queue.add(new NetworkChangedEvent(NetworkInfo.State.CONNECTED));

        assertEquals(NetworkInfo.State.DISCONNECTED, dispatched.poll(2, TimeUnit.SECONDS));
        // Nothing arriving within 300 ms shows that the second event waits for handled() rather
        // than following straight on.
        assertNull(dispatched.poll(300, TimeUnit.MILLISECONDS));
        queue.handled();
        assertEquals(NetworkInfo.State.CONNECTING, dispatched.poll(2, TimeUnit.SECONDS));
        assertNull(dispatched.poll(300, TimeUnit.MILLISECONDS));
        queue.handled();
        assertEquals(NetworkInfo.State.CONNECTED, dispatched.poll(2, TimeUnit.SECONDS));
    }
}
