/*
 * Replacement for MyID3 (org.cmc.music), which no registry serves: a small implementation on
 * mp3agic with only the members that the app calls. Tag values to write; null means "not set".
 */
package org.cmc.music.metadata;

public class MusicMetadata implements IMusicMetadata {
    private String songTitle, album, artist, genre, year;

    /** @param name the set's label, which nothing reads */
    public MusicMetadata(String name) {
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }
}
