/*
 * Shows actions for one audio file that Mp3Activity passes in through the title, path and image
 * (MediaStore _ID) extras: play, share, rename, delete, metadata edit and ringtone flag. Rename
 * and delete act on a DocumentFile tree saved in preferences on Android M and later when
 * pre_sdcard_default is true, and on the plain file otherwise. Afterwards they bring the
 * MediaStore rows in line with the outcome. The activity ends with result 2 after a rename or
 * metadata edit and 3 after a delete, which makes Mp3Activity reload its list. filepath is shared
 * state: a rename replaces it with the new path before the tag write and the scan read it.
 */
package dev.env.videotomp3.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dev.env.videotomp3.R;
import dev.env.videotomp3.helper.FileHelper;
import dev.env.videotomp3.helper.MySharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class PopupActivity extends Activity implements View.OnClickListener {
    /**
     * Filled from the intent extras; image holds the MediaStore _ID as a string, and filepath is
     * replaced by the new path after a successful rename.
     */
    String image, title, size, filepath;
    /**
     * The rename field inside the dialog; set in showRenameAlert and read by its OK callback and
     * by writeId3Tags.
     */
    EditText et_rename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popuplayout);
        Button btn_play = (Button) findViewById(R.id.play);
        Button btn_delete = (Button) findViewById(R.id.delete);
        Button btn_share = (Button) findViewById(R.id.share);
        Button btn_rename = (Button) findViewById(R.id.rename);
        Button btn_edit_meta_data = (Button) findViewById(R.id.edit_meta_data);
        Button ringtone_set = (Button) findViewById(R.id.ringtone_set);
        PreferenceManager.getDefaultSharedPreferences(PopupActivity.this);
        Bundle extras = getIntent().getExtras();

        // Without extras these fields stay null.
        if (extras != null) {
            title = extras.getString("title");
            filepath = extras.getString("path");
            image = extras.getString("image");
        }
        btn_play.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_rename.setOnClickListener(this);
        btn_edit_meta_data.setOnClickListener(this);
        ringtone_set.setOnClickListener(this);
    }

    /**
     * Opens a dialog pre-filled with the title; OK renames the file, updates MediaStore and the
     * ID3 title, then finishes with result 2.
     */
    public void showRenameAlert() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("Enter the Name")
                .customView(R.layout.alert_rename, true)
                .positiveText("OK")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        String txt_rename = et_rename.getText().toString();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.TITLE, txt_rename);
                        values.put(MediaStore.Audio.Media.DISPLAY_NAME, txt_rename);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                        File file_path = new File(filepath);
                        // In the plain-file branch the typed name always gets .mp3 appended, and
                        // the file stays in its own folder.
                        File new_file_path = new File(file_path.getParent(),et_rename.getText().toString() + ".mp3");
                        // The row to update is picked by _ID, so it is still found after its DATA
                        // column changes.
                        String[] selectionArgs = new String[]{String.valueOf(image)};
                        boolean isRenamed = false;
                        // The DocumentFile branch runs on M and later when pre_sdcard_default is
                        // set; pre_root_uri gives the granted tree and pre_sdcard_dir the folder
                        // inside it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MySharedPreferences.readBooleanFromPreference(PopupActivity.this, "pre_sdcard_default", false)) {
                            String savedUri = MySharedPreferences.readFromPreference(PopupActivity.this, "pre_root_uri", "");
                            DocumentFile appDir = DocumentFile.fromTreeUri(PopupActivity.this, Uri.parse(savedUri));
                            DocumentFile toDir = appDir.findFile(MySharedPreferences.readFromPreference(PopupActivity.this, "pre_sdcard_dir", ""));
                            Log.v("devlog","toDir..."+(toDir != null ? toDir.getUri() : null));
                            if (toDir != null) {
                                // Looks the file up first by its file name, then by the title; if
                                // neither matches or the folder is missing, isRenamed stays false.
                                DocumentFile documentFile = toDir.findFile(file_path.getName());
                                if (documentFile == null) {
                                    Log.v("devlog","finding file with name:"+title);
                                    documentFile = toDir.findFile(title);
                                }
                                if (documentFile != null) {
                                    Log.v("devlog","file renamed...");
                                    String newName = et_rename.getText().toString();
                                    // Here .mp3 is appended only when missing, so both song and
                                    // song.mp3 become song.mp3.
                                    if(!newName.endsWith(".mp3"))
                                        newName += ".mp3";
                                    if (documentFile.renameTo(newName)) {
                                        new_file_path = new File(file_path.getParent(), newName);
                                        isRenamed = true;
                                    }
                                }
                            }
                        } else if (!new_file_path.exists() && file_path.renameTo(new_file_path)) {
                            // An existing file of that name is not replaced.
                            isRenamed = true;
                        }
                        // Only a rename that happened updates the row by _ID, writes the new title
                        // into the renamed file's tag and swaps the MediaStore entries; scanFile and
                        // the result code 2 run either way, with the path that the file has now.
                        if (isRenamed) {
                            filepath = new_file_path.toString();
                            values.put(MediaStore.Audio.AudioColumns.DATA, filepath);
                            // DATA is set to the new path together with the new title and display
                            // name.
                            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media._ID + "=?", selectionArgs);
                            // writeId3Tags reads and rewrites the tag at filepath.
                            writeId3Tags();
                            // The row keyed by the old path is deleted, and the new file is
                            // announced through addMedia.
                            removeMedia(null, file_path);
                            addMedia(null, new_file_path);
                        }

                        scanFile();
                        // The current path goes back in the intent, and result 2 makes Mp3Activity
                        // reload.
                        Intent i = getIntent();
                        i.putExtra("updatedpath", filepath);
                        setResult(2, i);
                        Toast.makeText(PopupActivity.this, isRenamed ? "Mp3 Renamed" : "Mp3 Not Renamed", Toast.LENGTH_SHORT).show();
                        PopupActivity.this.finish();
                    }
                }).build();
        // The OK button is looked up so the text watcher can enable and disable it.
        final View view = dialog.getActionButton(DialogAction.POSITIVE);
        et_rename = (EditText) dialog.getCustomView().findViewById(R.id.et_rename);
        et_rename.setText(title);
        et_rename.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled only while the field holds text.
                if (s.length() > 0)
                    view.setEnabled(true);
                else
                    view.setEnabled(false);

            }
        });
        // OK starts disabled, so the pre-filled title cannot be confirmed until the field has been
        // edited.
        view.setEnabled(false);
        dialog.show();
    }


    /**
     * Broadcasts a scan request for f and adds a MediaStore entry for its absolute path through
     * FileHelper.
     */
    public void addMedia(Context c, File f) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(f);
        intent.setData(uri);
        sendBroadcast(intent);
        FileHelper.addMediaEntry(this, f.getAbsolutePath());
    }

    /**
     * Deletes external MediaStore rows whose DATA equals the absolute path of f.
     */
    private void removeMedia(Context c, File f) {
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?",
                new String[]{f.getAbsolutePath()});
    }

    /**
     * Reads the ID3 data of the file at filepath and writes back a tag whose only new value is the
     * song title from et_rename.
     */
    public void writeId3Tags() {
        File src = new File(filepath);
        MusicMetadataSet src_set = null; // read metadata
        try {
            src_set = new MyID3().read(src);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // If the read failed, nothing is written and the method only logs.
        if (src_set == null) {
            Log.i("NULL", "NULL");
        } else {
            IMusicMetadata metadata;
            try {
                // The simplified artist and album are only logged; failures there are printed and
                // do not stop the write.
                metadata = src_set.getSimplified();

                try {
                    String artist = metadata.getArtist();
                    String album = metadata.getAlbum();
                    Log.i("artist", (artist) + "");
                    Log.i("album", album + " ");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            MusicMetadata meta = new MusicMetadata("name");

            meta.setSongTitle(et_rename.getText().toString());
            // writes the new title into the file's tag
            try {
                // Each write failure is printed and swallowed, so the caller cannot tell whether
                // the tag changed.
                new MyID3().update(src, src_set, meta);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ID3WriteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that only its buttons can close, then deletes the file.
     */
    public void deleteAlert() {
        MaterialDialog dialogdelete = new MaterialDialog.Builder(this)
                .content("Are you sure?")
                .cancelable(false)
                .positiveText("Ok")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        File file_path = new File(filepath);
                        boolean isDeleted = false;
                        // Same branch choice and DocumentFile lookup, by file name and then by
                        // title, as in the rename.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MySharedPreferences.readBooleanFromPreference(PopupActivity.this, "pre_sdcard_default", false)) {
                            String savedUri = MySharedPreferences.readFromPreference(PopupActivity.this, "pre_root_uri", "");
                            DocumentFile appDir = DocumentFile.fromTreeUri(PopupActivity.this, Uri.parse(savedUri));
                            DocumentFile toDir = appDir.findFile(MySharedPreferences.readFromPreference(PopupActivity.this, "pre_sdcard_dir", ""));
                            Log.v("devlog","toDir..."+(toDir != null ? toDir.getUri() : null));
                            if (toDir != null) {
                                Log.v("devlog","file name:"+file_path.getName());
                                DocumentFile documentFile = toDir.findFile(file_path.getName());
                                if (documentFile == null) {
                                    documentFile = toDir.findFile(title);
                                }
                                if (documentFile != null) {
                                    Log.v("devlog","file deleted...");
                                    isDeleted = documentFile.delete();
                                }
                            }
                        } else {
                            isDeleted = file_path.delete();
                        }
                        // The MediaStore row is removed only with the file.
                        if (isDeleted) {
                            // Rows are matched on DATA equal to filepath.
                            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{filepath});
                        }
                        // Result 3 is set whether or not the delete succeeded, so Mp3Activity
                        // reloads in both cases.
                        Intent i = getIntent();
                        setResult(3, i);
                        finish();
                        Toast.makeText(PopupActivity.this, isDeleted ? "Mp3 Deleted Successfully" : "Mp3 Not Deleted", Toast.LENGTH_SHORT).show();
                    }
                }).build();
        dialogdelete.show();
    }

    /**
     * Asks the system to rescan filepath: from KitKat on with a scan request for that one file,
     * before that with a media-mounted broadcast for its file URI. Observers of the file URI are
     * notified before and after.
     */
    public void scanFile() {
        getContentResolver().notifyChange(Uri.fromFile(new File(filepath)), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File files = new File(filepath);
            Uri contentUri = Uri.fromFile(files);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + filepath)));
        }
        getContentResolver().notifyChange(Uri.fromFile(new File(filepath)), null);
    }

    private final Handler handlerscan = new Handler();

    @Override
    public void onClick(View v) {
        Intent mIntent = getIntent();
        switch (v.getId()) {
            case R.id.play:
                Uri uri = Uri.parse("file:///" + filepath);
                Intent playIntent = new Intent(Intent.ACTION_VIEW, uri);
                playIntent.setDataAndType(uri, "audio/*");
                this.startActivity(playIntent);
                break;

            case R.id.rename:
                showRenameAlert();
                break;
            case R.id.share:
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("audio/*");
                // Shares the file through a chooser as a file URI stream.
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + filepath));
                startActivity(Intent.createChooser(share, "Share Mp3 File"));
                break;
            case R.id.delete:
                deleteAlert();
                break;
            case R.id.edit_meta_data:
                // The metadata editor gets the path, and this activity finishes at once with
                // result 2, so Mp3Activity reloads its list.
                startActivity(new Intent(this, MetaDataActivity.class).putExtra("path", filepath));
                setResult(2, mIntent);
                PopupActivity.this.finish();
                break;
            case R.id.ringtone_set:
                // Sets only the IS_RINGTONE column of the row with this _ID; image must be a
                // numeric string, or parseInt throws NumberFormatException.
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + "=" + Integer.parseInt(image), null);
                Toast.makeText(PopupActivity.this, "Added to Ringtone", Toast.LENGTH_SHORT).show();
                scanFile();
                break;
        }
    }
}
