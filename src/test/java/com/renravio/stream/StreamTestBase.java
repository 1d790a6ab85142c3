package com.renravio.stream;

import com.renravio.rockon.example.Host;

import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertTrue;

/** What the player tests share: a test stream, the host, and the service as a bound client gets it. */
public abstract class StreamTestBase {
    protected TestStream stream;
    protected Host host;
    protected StreamPlayerService service;

    @Before
    public void startStreamAndService() throws Exception {
        stream = new TestStream("Test Tone - Sine Wave");
        host = new Host();
        service = host.service();
    }

    @After
    public void stopStream() throws Exception {
        service.streamStop();
        host.runUntil(() -> service.getState() == StreamState.Paused, 3000);
        stream.server.shutdown();
    }

    protected void awaitState(StreamState state) {
        assertTrue("state " + state, host.runUntil(() -> service.getState() == state, 8000));
    }
}
