/*
 * Checks AlbumArtUtil.getAlbumArt against a MockWebServer used as the JVM's HTTP proxy, so the
 * search the util sends to itunes.apple.com is captured and answered locally. setUp starts the
 * server before reading its port into the proxy properties. tearDown clears those properties
 * before shutting the server down, so later tests are not routed to a closed port.
 */
package com.renravio.stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AlbumArtUtilTest {
    private final MockWebServer search = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        search.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(search.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        search.shutdown();
    }

    @Test
    public void blankAndSkippedTitlesMakeNoSearch() {
        // A whitespace-only title and this show title both return an empty string without sending
        // anything, as the zero request count below shows.
        assertEquals("", AlbumArtUtil.getAlbumArt(new Song("  ", "The Roadies")));
        assertEquals("", AlbumArtUtil.getAlbumArt(new Song("The Barney Simon Show", "Radio")));
        assertEquals(0, search.getRequestCount());
    }

    @Test
    public void searchAsksForTheLargeArtworkOrNothing() throws Exception {
        search.enqueue(new MockResponse().setBody("{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"http://art.test/a/100x100bb.jpg\"}]}"));
        // The 100x100bb size in the returned artworkUrl100 becomes 1200x1200bb. Because the
        // request goes through a proxy, its request line carries the full absolute URL with title
        // and artist joined in the term.
        assertEquals("http://art.test/a/1200x1200bb.jpg", AlbumArtUtil.getAlbumArt(new Song("Highway Song", "The Roadies")));
        assertEquals("GET http://itunes.apple.com/search?term=Highway+Song+The+Roadies&media=music&limit=1 HTTP/1.1",
                search.takeRequest().getRequestLine());

        // An empty result list and a 503 both give an empty string rather than an exception.
        search.enqueue(new MockResponse().setBody("{\"resultCount\":0,\"results\":[]}"));
        assertEquals("", AlbumArtUtil.getAlbumArt(new Song("Highway Song", "The Roadies")));
        search.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("", AlbumArtUtil.getAlbumArt(new Song("Highway Song", "The Roadies")));
    }
}
