/*
 * Robolectric tests for SD-card storage through a document tree and for three helpers. On storage,
 * they cover FileHelper's copy and folder creation, and PopupActivity's rename and delete when the
 * card is the default. On the helpers, they cover MarshMallowPermission's checks and requests and
 * DialogUtils' single progress dialog. Setup saves the tree URI, the card root, the app folder
 * name and the default flag under the Constants keys. It then builds the DocumentFile tree over
 * the root that the registered documents provider serves. The helpers below drive the popup's
 * dialogs for a given file.
 */
package dev.env.videotomp3.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dev.env.videotomp3.OnDevice;
import dev.env.videotomp3.R;
import dev.env.videotomp3.activity.MainActivity;
import dev.env.videotomp3.activity.PopupActivity;
import dev.env.videotomp3.device.Device;
import dev.env.videotomp3.device.DocumentsStandIn;
import dev.env.videotomp3.widget.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The directory that the documents provider serves as its root; the tree URI points at it.
     */
    private final File sd = DocumentsStandIn.root();
    private final File appDir = new File(sd, "VideoToMp3App");
    private DocumentFile tree;

    @Before
    public void theSdCardSettings() {
        // The tree URI is built from the provider's authority and root id, the same form a folder
        // grant produces.
        String treeUri = DocumentsContract.buildTreeDocumentUri(DocumentsStandIn.AUTHORITY, DocumentsStandIn.ROOT_ID).toString();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Constants.PRE_ROOT_URI, treeUri)
                .putString(Constants.PRE_SDCARD_ROOT, sd.getPath())
                .putString(Constants.PRE_SDCARD_DIR, "VideoToMp3App")
                .putBoolean(Constants.PRE_SDCARD_DEFAULT, true).commit();
        sd.mkdirs();
        tree = DocumentFile.fromTreeUri(app, android.net.Uri.parse(treeUri));
    }

    @Test
    public void saveFileToSDCardCopiesIntoTheAppFolderAndScans() throws Exception {
        // The source MP3 lives in ordinary external storage, outside the tree.
        File song = OnDevice.mp3(new File(Environment.getExternalStorageDirectory(), "song.mp3"));
        // The copy returns false before the app folder exists in the tree.
        assertFalse(FileHelper.saveFileToSDCard(app, tree, song.getPath(), "song.mp3"));
        // Calling createAppDir twice still leaves exactly one VideoToMp3App folder, so the second
        // call adds nothing.
        FileHelper.createAppDir(app, tree);
        FileHelper.createAppDir(app, tree);
        assertArrayEquals(new String[]{"VideoToMp3App"}, sd.list());

        // Once the folder exists, the copy succeeds with identical bytes. The copy then gains a
        // media-store row, which the test waits for.
        assertTrue(FileHelper.saveFileToSDCard(app, tree, song.getPath(), "song.mp3"));
        final File copy = new File(appDir, "song.mp3");
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath()));
        OnDevice.until(() -> OnDevice.audioRows(app, copy.getPath()).getCount() == 1);
    }

    @Test
    public void createFolderMakesItUnderTheRootOrAChild() {
        // The name is trimmed, so " Music " becomes Music. The second call makes Pop inside it by
        // passing the child's full path as the parent.
        FileHelper.createFolder(app, sd.getPath(), " Music ");
        FileHelper.createFolder(app, sd.getPath() + "/Music", "Pop");

        assertTrue(new File(sd, "Music/Pop").isDirectory());
    }

    /** The popup of the MP3 of row 1, as the list opens it. */
    private PopupActivity popup(File song) {
        // The intent carries no "size" extra.
        return Robolectric.buildActivity(PopupActivity.class, new Intent()
                .putExtra("image", "1").putExtra("title", "song").putExtra("path", song.getPath())).setup().get();
    }

    /**
     * Opens the popup's rename dialog, types the name and confirms it.
     */
    private void rename(File song, String name) {
        popup(song).findViewById(R.id.rename).performClick();
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.getCustomView().findViewById(R.id.et_rename)).setText(name);
        rename.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Opens the popup's delete confirmation and accepts it.
     */
    private void delete(File song) {
        popup(song).findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void thePopupRenamesAndDeletesInTheTree() throws Exception {
        // The file is inside the app folder under the tree root, so the popup works on it through
        // the tree.
        File song = OnDevice.mp3(new File(appDir, "song.mp3"));
        Device.scan(app, song);
        // A name with the extension gets no second one.
        rename(song, "New.mp3");
        final File renamed = new File(appDir, "New.mp3");
        assertTrue(renamed.exists() && !song.exists());
        OnDevice.until(() -> OnDevice.audioRows(app, renamed.getPath()).getCount() == 1);

        // Deleting removes both the file and its media-store row.
        delete(renamed);
        assertFalse(renamed.exists());
        assertEquals(0, OnDevice.audioRows(app, renamed.getPath()).getCount());
    }

    @Test
    public void aFileOutsideTheTreeIsNeitherRenamedNorDeleted() throws Exception {
        // This path is not under the tree root. With the card as the default, rename and delete
        // both fail with toasts, and the row stays.
        File song = OnDevice.mp3(new File(Environment.getExternalStorageDirectory(), "VideoToMp3App/song.mp3"));
        Device.scan(app, song);
        rename(song, "New");
        assertEquals("Mp3 Not Renamed", ShadowToast.getTextOfLatestToast());
        delete(song);
        assertEquals("Mp3 Not Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, OnDevice.audioRows(app, song.getPath()).getCount());
    }

    @Test
    public void permissionsAnswerFromTheGrantsAndAreAskedWithTheirCodes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MarshMallowPermission permissions = new MarshMallowPermission(main);
        // checkPermissionBT needs both BLUETOOTH and BLUETOOTH_ADMIN, so it stays false until the
        // second grant.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH);
        assertTrue(permissions.checkPermissionForCAMERA());
        assertFalse(permissions.checkPermissionForWRITE_EXTERNAL_STORAGE());
        assertFalse(permissions.checkPermissionBT());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        assertTrue(permissions.checkPermissionBT());

        // The last request made before the fragment's asked for WRITE_EXTERNAL_STORAGE, under
        // request code 1001.
        PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
        assertEquals(1001, storage.requestCode);
        assertTrue(java.util.Arrays.asList(storage.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so its permission request goes through the
        // activity straight away.
        main.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        permissions.requestForCallLog(fragment, 7);
        PermissionsRequest callLog = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALL_LOG}, callLog.requestedPermissions);
        // The fragment's own request code is in the low 16 bits, its index above them.
        assertEquals(7, callLog.requestCode & 0xffff);
        assertTrue(callLog.requestCode >> 16 > 0);
        // Writing settings is granted on its settings screen.
        permissions.requestForWRITESETTINGS(fragment, 8);
        // The write-settings request opens the system settings screen instead of a permission
        // dialog.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void dialogUtilsShowsOneProgressDialogAtATime() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogUtils.showDialog(DialogUtils.DialogType.PROGRESS_DIALOG, main, "first");
        Dialog first = ShadowDialog.getLatestDialog();
        // A second show while the first dialog is up makes no new dialog.
        DialogUtils.showDialog(DialogUtils.DialogType.PROGRESS_DIALOG, main, "second");
        assertSame(first, ShadowDialog.getLatestDialog());
        // Dismissing hides the held dialog.
        DialogUtils.dismissDialog(DialogUtils.DialogType.PROGRESS_DIALOG);
        assertFalse(first.isShowing());

        // After a dismiss, the next show builds a new dialog.
        DialogUtils.showDialog(DialogUtils.DialogType.PROGRESS_DIALOG, main, "third");
        Dialog third = ShadowDialog.getLatestDialog();
        assertNotSame(first, third);
        // Back cancels the third dialog. Once the main looper has run the cancel, the fourth show
        // builds a new dialog rather than reusing it.
        third.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        DialogUtils.showDialog(DialogUtils.DialogType.PROGRESS_DIALOG, main, "fourth");
        assertNotSame(third, ShadowDialog.getLatestDialog());
        // The final dismiss closes the fourth dialog.
        DialogUtils.dismissDialog(DialogUtils.DialogType.PROGRESS_DIALOG);
    }
}
