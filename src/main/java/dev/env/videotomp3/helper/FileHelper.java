/*
 * Copies finished mp3 files into an app folder inside a user-chosen SD card tree through the
 * DocumentFile API, creates folders there, and asks the media scanner to index files.
 * saveFileToSDCard finds the folder named by the PRE_SDCARD_DIR preference in the given tree,
 * creates an audio/mpeg document, copies the source bytes into it through a content-resolver file
 * descriptor, then calls addMediaEntry. The tree URI, root path and folder name come from shared
 * preferences keyed by Constants, so they must be stored before createFolder and the path-building
 * addMediaEntry can give usable results.
 */
package dev.env.videotomp3.helper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * All members are static; callers pass a Context for preferences, the content resolver and
 * broadcasts.
 */
public class FileHelper {

    /**
     *
     * @param context
     * @param tree // tree document uri
     * @param mp3File full path of mp3 file need to copy to uri
     *
     * the uri file will copied to this tree uri in VideoToMp3App
     *
     * */
    public static boolean saveFileToSDCard(Context context, DocumentFile tree ,  String mp3File, String fileName)
    {


        String mime = "audio/mpeg";
        // The folder name defaults to VideoToMp3App, the name createAppDir makes, so that folder
        // (or the one the preference names) must already exist in the tree or the method returns
        // false before creating anything.
        String appDirName = MySharedPreferences.readFromPreference(context, Constants.PRE_SDCARD_DIR,"VideoToMp3App");
        DocumentFile  appDirDocument = tree.findFile(appDirName);
        if(appDirDocument==null)
            return false;
        // The empty document is created before the source is checked, which is why the
        // missing-source path below deletes it again.
        DocumentFile mp3Document = appDirDocument.createFile(mime, fileName);

        try {

            File source = new File(mp3File);
            // A missing source file returns false, and the empty mp3 document created for it
            // above is deleted again.
            if (source.exists())
            {
                // A tree document has no plain file path, so it is opened for writing through the
                // content resolver and copied into by descriptor.
                ParcelFileDescriptor pfd = context.getContentResolver().
                        openFileDescriptor(mp3Document.getUri(), "w");
                FileDescriptor fd = pfd.getFileDescriptor();

                FileChannel src =  null, dst = null;

                dst = new FileOutputStream(fd).getChannel();
                src = new FileInputStream(source).getChannel();
                // Asks to copy the whole source, its size read once before the copy, into the
                // document starting at position 0.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                pfd.close();

                // The scan is requested only after both channels and the descriptor are closed;
                // returning true does not wait for the scan to finish.
                addMediaEntry(context,mp3Document.getUri(), fileName);
                return true;
            }
            mp3Document.delete();


        }catch (Exception e)
        {
            // Any failure while opening, copying or closing is printed and falls through to the
            // final return false.
            e.printStackTrace();
        }


        return false;
    }


    /**
     * Creates the VideoToMp3App folder directly under the tree only when findFile finds no child
     * by that name, so repeated calls do not add another.
     */
    public static void createAppDir(Context context, DocumentFile treeDocument)
    {

        DocumentFile appDirDocument = treeDocument.findFile("VideoToMp3App");
        if(appDirDocument==null)
        {
             treeDocument.createDirectory("VideoToMp3App");
             Log.v("jdoe","created new app dir");
        }


    }




    public  static void addMediaEntry(Context context, Uri uri, String fileName)
    {
        Log.v("jdoe","addMediaEntry");

       // The scan path is rebuilt from preferences, not from uri: root /storage/card, dir
       // VideoToMp3App and fileName song.mp3 give /storage/card/VideoToMp3App/song.mp3.
       String  selectedDirName = MySharedPreferences.readFromPreference(context,Constants.PRE_SDCARD_ROOT, "");
       String  selectedDirPathWithDirName = MySharedPreferences.readFromPreference(context,Constants.PRE_SDCARD_DIR, "VideoToMp3App");

       final File file = new File(selectedDirName+ File.separator+selectedDirPathWithDirName,fileName);
            // Each call has its own connection, which its own callbacks use and disconnect.
            final MediaScannerConnection[] scanner = new MediaScannerConnection[1];
            // The one-element array lets the anonymous client reach the connection being built,
            // since a local it reads must be effectively final and cannot be referenced inside its
            // own initializer.
            scanner[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // after successfully connect with scanner, scann it
                    scanner[0].scanFile(file.getAbsolutePath(), "audio/*");
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // Disconnects once the single requested scan completes.
                    scanner[0].disconnect();
                    Log.v("jdoe", "scan done:"+file.getAbsolutePath());

                }
            });
            scanner[0].connect();


		// Besides the scanner connection, a broadcast is sent with the document uri: a scan-file
		// intent from KitKat on, a media-mounted intent before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
        }
    }

    /**
     * Same two-step indexing as the other overload, but the scan path and the broadcast URI both
     * come directly from fpath.
     */
    public  static void addMediaEntry(Context context, final String fpath)
    {

        Log.v("jdoe","addMediaEntry");
        final MediaScannerConnection[] scanner = new MediaScannerConnection[1];
        scanner[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // after successfully connect with scanner, scann it
                scanner[0].scanFile(fpath, "audio/*");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanner[0].disconnect();
            }
        });
        scanner[0].connect();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(fpath);
            Uri contentUri = Uri.fromFile(file);
            scanIntent.setData(contentUri);

            context.sendBroadcast(scanIntent);

        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + fpath)));
        }
    }


    public static void createFolder(Context context, String path, String folderName) {

        // The tree URI stored under PRE_ROOT_URI must be set before this is called, since every
        // lookup starts from it.
        String uriPath = MySharedPreferences.readFromPreference(context,Constants.PRE_ROOT_URI,  "");
        DocumentFile treeDocument = DocumentFile.fromTreeUri(context, Uri.parse(uriPath));
        String  selectedDirName = MySharedPreferences.readFromPreference(context,Constants.PRE_SDCARD_ROOT, "");
        DocumentFile pathDocument = null;
        // A path equal to the stored root means the tree itself; otherwise root plus separator is
        // removed, so /storage/card/Music with root /storage/card gives Music.
        if(selectedDirName.equals(path))
        {
            pathDocument = treeDocument;

        }else
        {
            String substring = path.replace(selectedDirName + File.separator,"");

             // findFile searches only the tree's direct children, so the remainder is matched as
             // one child name.
             pathDocument = treeDocument.findFile(substring);

        }
        // When no matching document is found, nothing is created and the caller is not told.
        if (pathDocument != null)
        {
            pathDocument.createDirectory(folderName.trim());

        }

    }
}
