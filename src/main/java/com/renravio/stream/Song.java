package com.renravio.stream;

/**
 * Class which represents Song
 */
public class Song {
    /**
     * The track name of the song.
     */
    public final String track;
    /**
     * The artist name of the song.
     */
    public final String artist;

    /**
     * Initialises a new instance of {@link Song}.
     * @param track the track name of the song.
     * @param artist the artist name of the song.
     */
    public Song(String track, String artist)
    {
        // Values are stored as given; null is not rejected, though album-art lookup dereferences
        // track.
        this.track = track;
        this.artist = artist;
    }
}
