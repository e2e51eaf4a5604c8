/*
 * Replacement for MyID3 (org.cmc.music), which no registry serves: a small implementation on
 * mp3agic with only the members that the app calls. The tags read from one file.
 */
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v1;

public class MusicMetadataSet {
    private final ID3v1 tag;

    /** @param tag the file's ID3v2 tag, else its ID3v1 tag, else null */
    public MusicMetadataSet(ID3v1 tag) {
        this.tag = tag;
    }

    public IMusicMetadata getSimplified() {
        MusicMetadata simplified = new MusicMetadata("simplified");
        if (tag != null) {
            simplified.setAlbum(tag.getAlbum());
            simplified.setArtist(tag.getArtist());
        }
        return simplified;
    }
}
