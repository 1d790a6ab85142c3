/*
 * Feeds ICY metadata straight into StreamPlayer's private decoder callback and records each song
 * its listener reports.
 */
package com.renravio.stream;

import com.spoledge.aacdecoder.PlayerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {

    @Test
    public void metadataSplitsArtistAndTrackAndSkipsTheRest() throws Exception {
        StreamPlayer player = new StreamPlayer(RuntimeEnvironment.getApplication());
        final List<Song> songs = new ArrayList<>();
        player.registerStreamPlayerListener(new StreamPlayerListener() {
            public void onStreamStarted() { }
            public void onStreamStopped() { }
            public void onBuffering() { }
            public void onPlayerException(Throwable cause) { }
            public void onSongChanged(Song song) { songs.add(song); }
        });
        // playerCallback is private, so reflection fetches it. This lets playerMetadata be called
        // without a real decoder or stream.
        Field field = StreamPlayer.class.getDeclaredField("playerCallback");
        field.setAccessible(true);
        PlayerCallback decoder = (PlayerCallback) field.get(player);

        // The first title splits at its dashes into artist The Roadies and track Highway Song,
        // dropping Live. The icy-name value gives track Rock. The values "unknown" and "Jingle",
        // the StreamUrl key and a null value report nothing, which leaves two songs.
        decoder.playerMetadata("StreamTitle", "The Roadies - Highway Song - Live");
        decoder.playerMetadata("icy-name", "Night Radio - Rock");
        decoder.playerMetadata("StreamTitle", "unknown");
        decoder.playerMetadata("StreamTitle", "Jingle");
        decoder.playerMetadata("StreamUrl", "Other - Key");
        decoder.playerMetadata("StreamTitle", null);

        assertEquals(2, songs.size());
        assertEquals("Highway Song", songs.get(0).track);
        assertEquals("The Roadies", songs.get(0).artist);
        assertEquals("Rock", songs.get(1).track);
    }
}
