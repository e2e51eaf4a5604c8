/*
 * Robolectric tests for Mp3Activity, the list of MP3s in the user's destination folder, and for
 * PopupActivity, the action screen that a row opens. Setup saves a folder in the default
 * preferences, writes and scans one MP3 there, and opens the list. The list loads in the
 * background, so open waits until mp3_list is set. A tap starts the popup for a result: tests
 * build the popup from the started intent, press its buttons, and hand its result back with
 * returnToTheList. Checks cover the file on disk, its ID3 tag, its media-store row and the toasts.
 */
package dev.env.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mpatric.mp3agic.Mp3File;

import dev.env.videotomp3.OnDevice;
import dev.env.videotomp3.R;
import dev.env.videotomp3.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp3ListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder that the list shows; setup saves its path under "dest_folder_app".
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Mp3s");
    private File song;
    private Mp3Activity list;

    @Before
    public void anMp3InTheFolder() throws Exception {
        // The destination folder is one that the user chose.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dest_folder_app", folder.getPath()).commit();
        // This MP3 carries only a title tag.
        song = OnDevice.mp3(new File(folder, "song.mp3"), "title=Song");
        Device.scan(app, song);
        list = open();
    }

    private Mp3Activity open() throws Exception {
        final Mp3Activity activity = Robolectric.buildActivity(Mp3Activity.class).setup().get();
        // until polls until mp3_list is no longer null, which marks that the background load has
        // delivered its rows.
        OnDevice.until(() -> activity.mp3_list != null);
        return activity;
    }

    /**
     * Builds the view for one row through the list's adapter and returns the text of the TextView
     * with the given id.
     */
    private String row(int position, int view) {
        ListView rows = (ListView) list.findViewById(R.id.list);
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(view)).getText().toString();
    }

    /** Taps the first row and opens the popup it starts, as the device would. */
    private ActivityController<PopupActivity> tapFirstRow() {
        ListView rows = (ListView) list.findViewById(R.id.list);
        // Clicking position 0 with a null view fires the list's item listener for the first row.
        rows.performItemClick(null, 0, 0);
        // The list starts the popup for a result, so the intent is taken from the shadow's queue
        // of activities started for a result.
        Intent popup = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PopupActivity.class, popup).setup();
    }

    private void returnToTheList(PopupActivity popup) {
        ShadowActivity shadow = shadowOf(popup);
        // Delivers the popup's result code and data to the list's onActivityResult. The request
        // intent names PopupActivity, the activity that was started for the result.
        shadowOf(list).receiveResult(new Intent(list, PopupActivity.class), shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void listsTheMp3sInTheFolderOnly() throws Exception {
        // This MP3 lies under Music, outside the folder, and gets a row too; the list must not
        // show it.
        Device.scan(app, OnDevice.mp3(new File(Environment.getExternalStorageDirectory(), "Music/other.mp3")));
        list = open();

        assertEquals(1, list.mp3_list.size());
        assertEquals("Song", row(0, R.id.tv_name));
        // The size is shown in KB with two decimals: bytes divided by 1024, times 100, rounded,
        // then divided by 100.0. For example, 5000 bytes gives 4.8828…, then 488, then "4.88KB".
        assertEquals(Math.round(song.length() / 1024.0 * 100) / 100.0 + "KB", row(0, R.id.tv_size));
        // The loading dialog is the latest dialog shown, and it is dismissed once the rows are in.
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.loading_mp3), loading.getContentView().getText().toString());
        assertFalse(loading.isShowing());
        // The home (up) item finishes the list.
        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());
    }

    @Test
    public void anEmptyFolderGivesAnEmptyList() throws Exception {
        // The file is deleted and its path scanned again before the list reopens. After that, the
        // adapter has no rows.
        song.delete();
        Device.scan(app, song);
        list = open();

        assertEquals(0, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void sizesTakeTheirUnitAtEach1024() {
        // A cursor carrying the columns that videogrip reads, with one row per size.
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "_size", "_data", "artist", "album_id"});
        // The sizes come in pairs on either side of a unit boundary. 1048575 bytes shows as
        // 1024.0KB (1023.999… rounds up), and one byte more is 1.0MB. Likewise, 1073741823 bytes
        // is 1024.0MB and one more is 1.0GB.
        for (long size : new long[]{1048575, 1048576, 1073741823, 1073741824}) {
            rows.addRow(new Object[]{1, "t", size, "/p", "a", 1});
        }
        // videogrip turns the cursor's rows into mp3_list entries, in order.
        list.videogrip(rows);

        assertEquals("1024.0KB", list.mp3_list.get(0).size);
        assertEquals("1.0MB", list.mp3_list.get(1).size);
        assertEquals("1024.0MB", list.mp3_list.get(2).size);
        assertEquals("1.0GB", list.mp3_list.get(3).size);
    }

    @Test
    public void aTapOpensThePopupWithTheRow() {
        Intent popup = tapFirstRow().getIntent();

        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup receives the row's media-store id under "image", and the size exactly as the
        // row shows it.
        assertEquals(list.mp3_list.get(0).id, popup.getStringExtra("image"));
        assertEquals("Song", popup.getStringExtra("title"));
        assertEquals(row(0, R.id.tv_size), popup.getStringExtra("size"));
        assertEquals(song.getPath(), popup.getStringExtra("path"));
    }

    @Test
    public void playAndShareStartTheirIntents() {
        PopupActivity popup = tapFirstRow().get();
        popup.findViewById(R.id.play).performClick();
        Intent play = shadowOf(popup).getNextStartedActivity();
        // Play sends ACTION_VIEW with an audio type and the file's own path.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(song, new File(play.getData().getPath()));
        popup.findViewById(R.id.share).performClick();
        Intent share = shadowOf(popup).getNextStartedActivity();
        // Share wraps a send intent in a chooser, and the send intent's stream extra points at the
        // file.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(song, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
    }

    @Test
    public void renameRenamesTheFileItsTitleAndItsRow() throws Exception {
        PopupActivity popup = tapFirstRow().get();
        popup.findViewById(R.id.rename).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.et_rename);
        View ok = dialog.getActionButton(DialogAction.POSITIVE);
        // An empty name disables the dialog's positive button, and any text enables it again.
        name.setText("");
        assertFalse(ok.isEnabled());
        name.setText("Renamed");
        assertTrue(ok.isEnabled());
        ok.performClick();

        // The typed name gets the .mp3 extension added.
        final File renamed = new File(folder, "Renamed.mp3");
        // The rename finishes in the background, so the test waits until the new path has its row.
        OnDevice.until(() -> OnDevice.audioRows(app, renamed.getPath()).getCount() == 1);
        assertFalse(song.exists());
        // The ID3 title follows the new name.
        assertEquals("Renamed", new Mp3File(renamed).getId3v2Tag().getTitle());
        assertEquals(0, OnDevice.audioRows(app, song.getPath()).getCount());
        Cursor row = OnDevice.audioRows(app, renamed.getPath());
        row.moveToFirst();
        // The renamed row keeps the old row's id, so the row was updated in place rather than
        // replaced.
        assertEquals(list.mp3_list.get(0).id, row.getString(row.getColumnIndex(MediaStore.Audio.Media._ID)));
        // The popup sets result code 2; once the list receives it, it shows the new name.
        assertEquals(2, shadowOf(popup).getResultCode());
        returnToTheList(popup);
        OnDevice.until(() -> "Renamed".equals(row(0, R.id.tv_name)));
    }

    @Test
    public void renameOntoAnotherMp3sNameRenamesNothing() throws Exception {
        // A second MP3, Other.mp3, already sits in the folder.
        Device.scan(app, OnDevice.mp3(new File(folder, "Other.mp3")));
        PopupActivity popup = tapFirstRow().get();
        popup.findViewById(R.id.rename).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.et_rename)).setText("Other");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // The rename fails with a toast, and the first file's tag and row are left untouched.
        assertEquals("Mp3 Not Renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("Song", new Mp3File(song).getId3v2Tag().getTitle());
        assertEquals(1, OnDevice.audioRows(app, song.getPath()).getCount());
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        PopupActivity popup = tapFirstRow().get();
        // Delete asks for confirmation, which the positive button gives.
        popup.findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(song.exists());
        assertEquals(0, OnDevice.audioRows(app, song.getPath()).getCount());
        // Delete sets result code 3 before the result is returned to the list.
        assertEquals(3, shadowOf(popup).getResultCode());
        returnToTheList(popup);
        final ListView rows = (ListView) list.findViewById(R.id.list);
        // A touch lays the list out while it reloads.
        OnDevice.until(() -> {
            rows.onTouchModeChanged(true);
            // The wait ends when the reloaded list holds no entries.
            return list.mp3_list.isEmpty();
        });
    }

    @Test
    public void setAsRingtoneMarksTheRow() {
        PopupActivity popup = tapFirstRow().get();
        // Setting the ringtone sets IS_RINGTONE to 1 on the file's row and shows a toast.
        popup.findViewById(R.id.ringtone_set).performClick();

        Cursor row = OnDevice.audioRows(app, song.getPath());
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
        assertEquals("Added to Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editTagsOpensTheTagEditor() {
        PopupActivity popup = tapFirstRow().get();
        popup.findViewById(R.id.edit_meta_data).performClick();

        // Edit tags starts MetaDataActivity on the same path, sets result code 2 and finishes the
        // popup.
        Intent editor = shadowOf(popup).getNextStartedActivity();
        assertEquals(MetaDataActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(song.getPath(), editor.getStringExtra("path"));
        assertEquals(2, shadowOf(popup).getResultCode());
        assertTrue(popup.isFinishing());
    }
}
