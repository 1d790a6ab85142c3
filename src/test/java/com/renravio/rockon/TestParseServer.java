/*
 * Runs an OkHttp MockWebServer as the Parse server the app's manifest points to, and answers by
 * path from static fields that tests set between calls. Promotion queries get either an HTTP 400
 * error body, when errorCode is not 0, or a results list holding the promotion JSON or nothing.
 * Image queries always get one image, whose mdpi paths point at this server's /img files. Any
 * other path serves a drawable from the app's resources, or 404. The fields are volatile because
 * the dispatcher reads them on the server's threads while tests write them.
 */
package com.renravio.rockon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the Parse Server at the manifest's com.parse.SERVER_URL (localhost:1337): it
 * answers Promotion and Image queries with what a test sets, and serves the promotion images.
 */
public class TestParseServer {
    /** The Promotion object's JSON, or null for none. */
    public static volatile String promotion;
    /** A Parse error code to answer Promotion queries with, or 0. */
    public static volatile int errorCode;
    /** Whether the promotion images are missing (404). */
    public static volatile boolean imagesMissing;
    /**
     * Holds the last request dispatched, so a test can read its headers.
     */
    public static volatile RecordedRequest lastRequest;
    private static MockWebServer server;

    public static synchronized void start() throws IOException {
        // Only the first call creates and starts the server. Later calls find it set and return,
        // so per-test state lives only in the static fields.
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    lastRequest = request;
                    String path = request.getPath();
                    // The error is checked before the promotion, so a set errorCode wins even when
                    // a promotion is set.
                    if (path.startsWith("/parse/classes/Promotion") && errorCode != 0) {
                        return new MockResponse().setResponseCode(400).setBody("{\"code\":" + errorCode + ",\"error\":\"failed\"}");
                    } else if (path.startsWith("/parse/classes/Promotion")) {
                        return new MockResponse().setBody("{\"results\":[" + (promotion == null ? "" : promotion) + "]}");
                    } else if (path.startsWith("/parse/classes/Image")) {
                        // Only the mdpi columns are filled, pointing at /img/bg.png and
                        // /img/splash.png on this same server.
                        return new MockResponse().setBody("{\"results\":[{\"objectId\":\"img1\",\"mdpiImagePath\":\"" + server.url("/img/bg.png")
                                + "\",\"mdpiSplashPath\":\"" + server.url("/img/splash.png") + "\"}]}");
                    }
                    try {
                        if (imagesMissing) {
                            // Throwing here shares the unreadable-file path, so missing images and
                            // an unreadable drawable both answer 404.
                            throw new IOException(path);
                        }
                        // Paths ending in bg.png get lockscreen.png and all others get play.png.
                        // Both are read from the app's drawable folder relative to the working
                        // directory.
                        String name = path.endsWith("bg.png") ? "lockscreen.png" : "play.png";
                        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(new File("src/main/res/drawable", name).toPath())));
                    } catch (IOException e) {
                        return new MockResponse().setResponseCode(404);
                    }
                }
            });
            server.start(InetAddress.getByName("localhost"), 1337);
        }
    }

    public static String promotion(long startMillis, long endMillis) {
        // Builds the Promotion JSON with Parse's Date encoding, a __type of Date plus an ISO
        // instant. The imageObjectId img1 matches the objectId of the Image answer.
        return "{\"objectId\":\"promo1\",\"promotionName\":\"Summer\",\"imageObjectId\":\"img1\","
                + "\"startDate\":{\"__type\":\"Date\",\"iso\":\"" + iso(startMillis) + "\"},"
                + "\"endDate\":{\"__type\":\"Date\",\"iso\":\"" + iso(endMillis) + "\"}}";
    }

    private static String iso(long millis) {
        // Instant.toString gives the UTC ISO-8601 form with a Z suffix.
        return java.time.Instant.ofEpochMilli(millis).toString();
    }
}
