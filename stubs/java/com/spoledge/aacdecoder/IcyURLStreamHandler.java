/*
 * Stand-in for the AAC decoder library's handler of icy:// URLs (not served by any registry):
 * a SHOUTcast/Icecast stream is plain HTTP, so such a URL is opened over HTTP.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
