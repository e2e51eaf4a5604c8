/*
 * Robolectric tests for MetaDataActivity, the tag editor that opens on the file named by its
 * "path" extra. Before each test, an MP3 is written with title, album, artist, genre and year tags
 * and scanned into the media store. Each test then opens the editor on that file, edits its fields
 * and presses its buttons. Results are checked in two places: the media-store row and the ID3v2
 * tag inside the file. Native graphics mode lets the album-art test draw and measure real bitmaps.
 */
package dev.env.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import dev.env.videotomp3.MediaChooserConstants;
import dev.env.videotomp3.OnDevice;
import dev.env.videotomp3.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MetaDataTest {

    /**
     * The application that the runner boots for each test; its content resolver reaches the media
     * store that Device.scan fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File song;

    @Before
    public void aTaggedMp3() throws Exception {
        // OnDevice.mp3 writes the file with the given key=value tags. The scan that follows gives
        // it a media-store row, and the editor fills its form from that row when it opens.
        song = OnDevice.mp3(new File(Environment.getExternalStorageDirectory(), "VideoToMp3App/song.mp3"),
                "title=Song", "album=Album", "artist=Artist", "genre=Rock", "date=1999");
        Device.scan(app, song);
    }

    private MetaDataActivity open() {
        // setup() runs the activity through create, start and resume, so the form is already
        // filled before a test reads or edits it.
        return Robolectric.buildActivity(MetaDataActivity.class, new Intent().putExtra("path", song.getPath())).setup().get();
    }

    /**
     * Queries the audio rows whose path is the song's and moves to the first one, the row that the
     * assertions read.
     */
    private Cursor row() {
        Cursor row = OnDevice.audioRows(app, song.getPath());
        row.moveToFirst();
        return row;
    }

    /**
     * Reads one named column of the cursor's current row as a string.
     */
    private static String text(Cursor row, String column) {
        return row.getString(row.getColumnIndex(column));
    }

    @Test
    public void theFormShowsTheRowEvenBeforeItsDurationAndSizeAreKnown() {
        // Nulls the duration and size of the song's row, as a row looks before the file has been
        // measured. The form must still fill from the remaining columns.
        ContentValues unscanned = new ContentValues();
        unscanned.putNull(MediaStore.Audio.Media.DURATION);
        unscanned.putNull(MediaStore.Audio.Media.SIZE);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, unscanned, "_data=?", new String[]{song.getPath()});
        MetaDataActivity editor = open();

        assertEquals("Song", editor.et_title.getText().toString());
        assertEquals("Album", editor.et_album.getText().toString());
        assertEquals("Artist", editor.et_artist.getText().toString());
        // The genre field is trimmed before comparing, allowing for padding around its text.
        assertEquals("Rock", editor.et_genre.getText().toString().trim());
        assertEquals("1999", editor.et_year.getText().toString());
    }

    @Test
    public void okWritesTheRowAndTheTagsThenCloses() throws Exception {
        MetaDataActivity editor = open();
        editor.et_title.setText("New title");
        editor.et_album.setText("New album");
        editor.et_artist.setText("New artist");
        editor.et_genre.setText("Jazz");
        editor.et_year.setText("2001");
        editor.btn_ok.performClick();

        Cursor row = row();
        assertEquals("New title", text(row, MediaStore.Audio.Media.TITLE));
        assertEquals("New album", text(row, MediaStore.Audio.Media.ALBUM));
        assertEquals("New artist", text(row, MediaStore.Audio.Media.ARTIST));
        assertEquals("2001", text(row, MediaStore.Audio.Media.YEAR));
        ID3v24Tag tag = (ID3v24Tag) new Mp3File(song).getId3v2Tag();
        assertEquals("New title", tag.getTitle());
        assertEquals("New album", tag.getAlbum());
        assertEquals("New artist", tag.getArtist());
        assertEquals("Jazz", tag.getGenreDescription());
        assertEquals("2001", tag.getRecordingTime());
        // The editor does not finish at once on OK. It finishes only after the main looper has run
        // three seconds of delayed tasks.
        assertFalse(editor.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(editor.isFinishing());
        // The scan broadcast has brought the tag's genre into the media store.
        assertEquals("Jazz", open().et_genre.getText().toString().trim());
    }

    @Test
    public void anEmptyOrZeroYearKeepsTheRowsYear() {
        // An empty year and "0" are both treated as no year. Each pass opens a fresh editor, sets
        // the year and saves.
        for (String year : new String[]{"", "0"}) {
            MetaDataActivity editor = open();
            editor.et_year.setText(year);
            editor.btn_ok.performClick();

            // The row keeps the 1999 that the scan gave it.
            assertEquals("1999", text(row(), MediaStore.Audio.Media.YEAR));
        }
    }

    @Test
    public void aMissingFileIsNotWritten() {
        MetaDataActivity editor = open();
        // The file is deleted after the form has filled, so the save finds no file to write.
        song.delete();
        editor.et_title.setText("New title");
        editor.btn_ok.performClick();

        // The expected toast text ends with a space, and assertEquals matches it exactly.
        assertEquals("Mp3 Not Available ", ShadowToast.getTextOfLatestToast());
        // Nothing reaches the row, and the editor stays open until Cancel closes it.
        assertEquals("Song", text(row(), MediaStore.Audio.Media.TITLE));
        assertFalse(editor.isFinishing());
        editor.btn_cancel.performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aChosenImageBecomesTheAlbumArt() throws Exception {
        File cover = new File(Environment.getExternalStorageDirectory(), "Pictures/cover.png");
        cover.getParentFile().mkdirs();
        // Writes a black 300×300 PNG under Pictures, then scans it so that the image chooser can
        // list it.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", cover);
        Device.scan(app, cover);
        final MetaDataActivity editor = open();
        // Picasso has looked for the album's art, which isn't there yet.
        OnDevice.until(() -> editor.thumb_video_top.getDrawable() != null);
        editor.btn_choose.performClick();
        // Choose sets the chooser's shared flags to show images and hide videos.
        assertTrue(MediaChooserConstants.showImage && !MediaChooserConstants.showVideo);

        OnDevice.pickFirstInChooser(editor);
        assertEquals("cover.png", editor.txt_image_name.getText().toString());
        // The chosen image is shown at a third of the screen width. For example, a 720-pixel-wide
        // screen gives 240.
        final int width = editor.getResources().getDisplayMetrics().widthPixels / 3;

        // Waits for a bitmap of exactly that width, which tells the picked image apart from the
        // art that was looked for earlier.
        OnDevice.until(() -> editor.thumb_video_top.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) editor.thumb_video_top.getDrawable()).getBitmap().getWidth() == width);
        editor.btn_ok.performClick();

        // The album-art row is found by the song's album id under the albumart path. Saving must
        // have written exactly one such row, and its _data must be the cover file.
        Cursor art = app.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/"
                + row().getInt(row().getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))), null, null, null, null);
        assertEquals(1, art.getCount());
        art.moveToFirst();
        assertEquals(cover.getPath(), text(art, "_data"));
        // A freshly opened editor loads the art through the media store and shows it 160 pixels
        // wide.
        final MetaDataActivity reopened = open();
        OnDevice.until(() -> reopened.thumb_video_top.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) reopened.thumb_video_top.getDrawable()).getBitmap().getWidth() == 160);
    }
}
