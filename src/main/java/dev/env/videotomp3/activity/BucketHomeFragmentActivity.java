/*
 * Lists the device's images, its videos, or both, as the two static flags in MediaChooserConstants
 * are set when this activity is created. It returns the tapped entry as a one-item MediaModel
 * list. Paths are loaded from the media store into one list, images first, each group newest
 * first. The list's size after the image query marks where videos begin, and that boundary later
 * decides which extra key the result uses. The screen is a bare ListView that shows only file
 * names, while the full paths stay in the paths list.
 */
package dev.env.videotomp3.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dev.env.videotomp3.MediaChooserConstants;
import dev.env.videotomp3.MediaModel;

import java.io.File;
import java.util.ArrayList;

/**
 * The media chooser: lists the device's images and/or videos, as MediaChooserConstants says, and
 * returns the tapped one as a MediaModel under "selectedImages" or "selectedVideos".
 */
public class BucketHomeFragmentActivity extends Activity {

    /**
     * Full paths, by list position. Image rows come first, then video rows, so a position indexes
     * both this list and the adapter's names.
     */
    private final ArrayList<String> paths = new ArrayList<String>();
    /**
     * The index of the first video. With 3 images and 2 videos it is 3, so positions 0 to 2 are
     * images and 3 to 4 are videos. It is 0 when images are hidden.
     */
    private int imageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MediaChooserConstants.showImage) {
            addPaths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // Must be taken between the two queries, so that it counts only image rows.
        imageCount = paths.size();
        if (MediaChooserConstants.showVideo) {
            addPaths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        ArrayList<String> names = new ArrayList<String>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<MediaModel> selected = new ArrayList<MediaModel>();
                selected.add(new MediaModel(paths.get(position)));
                // With imageCount 3, a tap at position 4 gives "selectedVideos". MainActivity
                // reads only that key.
                String key = position < imageCount ? "selectedImages" : "selectedVideos";
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(key, selected));
                finish();
            }
        });
        setContentView(list);
    }

    /**
     * Appends the DATA column, the file path, of every row in the given media table, newest
     * modification first. A null cursor adds nothing.
     */
    private void addPaths(Uri table) {
        Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
    }
}
