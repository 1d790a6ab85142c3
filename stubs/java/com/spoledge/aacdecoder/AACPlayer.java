/*
 * Stand-in for the AAC decoder library's player (not served by any registry). It reads the stream
 * over HTTP with "Icy-MetaData: 1", reports start, buffer level, ICY metadata, stop and failures
 * through PlayerCallback. It decodes and plays no audio: that is the device's part.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Unlike the library's player, which decodes into an AudioTrack and hands it over through
 * playerAudioTrackCreated, this stub never makes that call, and the buffer level it reports is
 * estimated from the bytes received at the expected bit rate rather than taken from decoded audio.
 */
public class AACPlayer {
    private static final int BUFFER_CAPACITY_MS = 10000;
    private static final int READ_TIMEOUT_MS = 1000;

    private PlayerCallback playerCallback;
    private Playback playback;

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    public synchronized void playAsync(String url, int expectedKBitSecRate) {
        playback = new Playback(url, expectedKBitSecRate);
        new Thread(playback, "AACPlayer").start();
    }

    public synchronized void stop() {
        if (playback != null) {
            playback.stop();
            playback = null;
        }
    }

    private class Playback implements Runnable {
        private final String url;
        private final int kBitSecRate;
        private volatile boolean stopped;
        private volatile HttpURLConnection connection;
        private long startedAt;
        private long receivedBytes;
        private String streamTitle;

        Playback(String url, int kBitSecRate) {
            this.url = url;
            this.kBitSecRate = kBitSecRate;
        }

        void stop() {
            stopped = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setReadTimeout(READ_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                for (String header : new String[]{"icy-name", "icy-description"}) {
                    if (connection.getHeaderField(header) != null) {
                        playerCallback.playerMetadata(header, connection.getHeaderField(header));
                    }
                }
                String metaInt = connection.getHeaderField("icy-metaint");
                int interval = metaInt == null ? 0 : Integer.parseInt(metaInt.trim());
                byte[] audio = new byte[interval > 0 ? interval : 4096];
                while (!stopped) {
                    if (!readAudio(in, audio) || stopped) {
                        break;
                    }
                    if (interval > 0) {
                        readMetadata(in);
                    }
                }
                // The stub always passes a perf of 0 here and in the catch below, where the
                // library reports a measured decoding performance figure.
                playerCallback.playerStopped(0);
            } catch (Exception e) {
                if (stopped) {
                    playerCallback.playerStopped(0);
                } else {
                    playerCallback.playerException(e);
                }
            }
        }

        /** Reads one block of audio data, reporting the buffer level as it arrives. */
        private boolean readAudio(DataInputStream in, byte[] audio) throws IOException {
            int offset = 0;
            while (offset < audio.length && !stopped) {
                int read;
                try {
                    read = in.read(audio, offset, audio.length - offset);
                } catch (SocketTimeoutException e) {
                    feedBuffer();
                    continue;
                }
                if (read < 0) {
                    return false;
                }
                if (startedAt == 0) {
                    startedAt = System.currentTimeMillis();
                    playerCallback.playerStarted();
                }
                receivedBytes += read;
                offset += read;
                feedBuffer();
            }
            return true;
        }

        /** The audio received but not yet played, at the expected bit rate. */
        private void feedBuffer() {
            if (startedAt != 0) {
                long playedMs = System.currentTimeMillis() - startedAt;
                long bufferedMs = Math.max(0, receivedBytes * 8 / kBitSecRate - playedMs);
                playerCallback.playerPCMFeedBuffer(true, (int) Math.min(bufferedMs, BUFFER_CAPACITY_MS), BUFFER_CAPACITY_MS);
            }
        }

        /** Reads a metadata block: one length byte (in 16-byte units), then "StreamTitle='...';...". */
        private void readMetadata(DataInputStream in) throws IOException {
            byte[] block = new byte[in.readUnsignedByte() * 16];
            in.readFully(block);
            String metadata = new String(block, StandardCharsets.UTF_8).trim();
            int start = metadata.indexOf("StreamTitle='");
            if (start >= 0) {
                start += "StreamTitle='".length();
                int end = metadata.indexOf("';", start);
                String title = end < 0 ? metadata.substring(start) : metadata.substring(start, end);
                if (!title.equals(streamTitle)) {
                    streamTitle = title;
                    playerCallback.playerMetadata("StreamTitle", title);
                }
            }
        }
    }
}
