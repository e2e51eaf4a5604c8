/*
 * Loads a thumbnail-sized bitmap for a media item on a background thread in two decode passes. The
 * first pass reads only the image bounds. The second pass decodes at a reduced sample size derived
 * from the target width, and the result is then scaled to exactly that width, keeping the aspect
 * ratio. The bitmap goes into the view only if the activity is not finishing.
 */
package dev.env.videotomp3.async;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import dev.env.videotomp3.MediaModel;

/**
 * Decodes the image at the model's url, scaled to the given width, off the UI thread, and sets it
 * into the view.
 */
public class ImageLoadAsync extends MediaAsync<String, String, Bitmap> {

    private final Activity activity;
    private final ImageView imageView;
    private final int width;
    private final MediaModel media;

    public ImageLoadAsync(Activity activity, ImageView imageView, int width, MediaModel media) {
        this.activity = activity;
        this.imageView = imageView;
        this.width = width;
        this.media = media;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(media.url, options);
        // An unreadable file leaves outWidth at 0 or below. A width of 0 would divide by zero on
        // the next line.
        if (options.outWidth <= 0 || width <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        // A 4000-pixel-wide image with width 500 gives 8. BitmapFactory rounds this down to a
        // power of two, so the decode is at least the target width.
        options.inSampleSize = Math.max(1, options.outWidth / width);
        Bitmap bitmap = BitmapFactory.decodeFile(media.url, options);
        if (bitmap == null) {
            return null;
        }
        // A 500x375 decode at width 500 keeps 375. Math.max keeps a very wide image from getting
        // zero height.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && !activity.isFinishing()) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
