/*
 * Stand-in for the iTunes Search API (an outside service that can't be reached here). It answers
 * GET /search?term=...&media=music&limit=N from the small catalogue beside it (track, artist and
 * artwork file in art/ per line, tab-separated), and serves the artwork files under /art/. The app reaches
 * it at its fixed address through the JVM's http.proxyHost / http.proxyPort settings.
 * Run: java stubs/itunes/java/itunes/SearchStandIn.java PORT stubs/itunes/catalogue.tsv
 */
package itunes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SearchStandIn {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Album-art search stand-in listening on port " + args[0]);
    }

    public static HttpServer start(int port, File catalogue) throws IOException {
        final List<String[]> entries = new ArrayList<>();
        for (String line : Files.readAllLines(catalogue.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                entries.add(line.split("\t"));
            }
        }
        final File artFolder = new File(catalogue.getAbsoluteFile().getParentFile(), "art");
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", exchange -> {
            String term = parameter(exchange.getRequestURI().getRawQuery(), "term");
            String[] match = bestMatch(entries, term);
            // At most one result is returned whatever limit asks for, and media is ignored. The
            // real iTunes Search API honours limit.
            String body = match == null ? "{\"resultCount\":0,\"results\":[]}"
                    : "{\"resultCount\":1,\"results\":[{\"trackName\":\"" + json(match[0]) + "\",\"artistName\":\""
                    + json(match[1]) + "\",\"artworkUrl100\":\"http://localhost:" + server.getAddress().getPort()
                    + "/art/" + json(match[2]) + "/100x100bb.png\"}]}";
            send(exchange, 200, "text/javascript; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        });
        // /art/<file>/<size>bb.png: every size of an artwork is its one file
        server.createContext("/art/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File file = parts.length > 2 ? new File(artFolder, parts[2]) : null;
            if (file == null || !file.isFile() || !file.getParentFile().equals(artFolder)) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
        return server;
    }

    /** The catalogue entry whose track and artist words all stand in the term, the longest first. */
    static String[] bestMatch(List<String[]> entries, String term) {
        List<String> termWords = words(term);
        String[] best = null;
        int bestSize = 0;
        for (String[] entry : entries) {
            List<String> entryWords = words(entry[0] + " " + entry[1]);
            if (!entryWords.isEmpty() && termWords.containsAll(entryWords) && entryWords.size() > bestSize) {
                best = entry;
                bestSize = entryWords.size();
            }
        }
        return best;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                    } catch (Exception e) {
                        return "";
                    }
                }
            }
        }
        return "";
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
