/*
 * Replacement for MyID3 (org.cmc.music), which no registry serves: a small implementation on
 * mp3agic with only the members that the app calls. Reads a file's tags and writes values into
 * its ID3v2 tag.
 */
package org.cmc.music.myid3;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2TextFrameData;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MyID3 {

    public MusicMetadataSet read(File file) throws IOException {
        Mp3File mp3 = open(file);
        return new MusicMetadataSet(mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag());
    }

    /**
     * Writes each value set in values into the file's ID3v2 tag (made if the file has none),
     * keeping the tag's other frames.
     */
    public void update(File file, MusicMetadataSet set, MusicMetadata values)
            throws UnsupportedEncodingException, ID3WriteException, IOException {
        Mp3File mp3 = open(file);
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        if (values.getSongTitle() != null) {
            tag.setTitle(values.getSongTitle());
        }
        if (values.getAlbum() != null) {
            tag.setAlbum(values.getAlbum());
        }
        if (values.getArtist() != null) {
            tag.setArtist(values.getArtist());
        }
        if (values.getYear() != null) {
            // ID3v2.4 keeps the year in its recording time.
            if (tag instanceof ID3v24Tag) {
                ((ID3v24Tag) tag).setRecordingTime(values.getYear());
            } else {
                tag.setYear(values.getYear());
            }
        }
        if (values.getGenre() != null) {
            try {
                tag.setGenreDescription(values.getGenre());
            } catch (IllegalArgumentException notAnId3v1Genre) {
                setGenreText((AbstractID3v2Tag) tag, values.getGenre());
            }
        }
        mp3.setId3v2Tag(tag);
        File written = new File(file.getPath() + ".tag");
        try {
            mp3.save(written.getPath());
        } catch (NotSupportedException e) {
            written.delete();
            throw new ID3WriteException(e);
        }
        if (!written.renameTo(file)) {
            written.delete();
            throw new IOException("can't replace " + file);
        }
    }

    /** A genre that isn't one of ID3v1's, as ID3v2.3 free text (ID3v2.4's own setter takes any). */
    private static void setGenreText(AbstractID3v2Tag tag, String text) {
        ID3v2FrameSet genre = new ID3v2FrameSet(AbstractID3v2Tag.ID_GENRE);
        genre.addFrame(new ID3v2Frame(AbstractID3v2Tag.ID_GENRE,
                new ID3v2TextFrameData(false, new EncodedText(text)) {
                    byte[] frameData() {
                        return toBytes();
                    }
                }.frameData()));
        tag.getFrameSets().put(AbstractID3v2Tag.ID_GENRE, genre);
    }

    private static Mp3File open(File file) throws IOException {
        try {
            return new Mp3File(file);
        } catch (UnsupportedTagException e) {
            throw new IOException(e);
        } catch (InvalidDataException e) {
            throw new IOException(e);
        }
    }
}
