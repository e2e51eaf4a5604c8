/*
 * Replacement for MyID3 (org.cmc.music), which no registry serves: a small implementation on
 * mp3agic with only the members that the app calls. A file's tag values, read-only.
 */
package org.cmc.music.metadata;

public interface IMusicMetadata {
    String getArtist();

    String getAlbum();
}
