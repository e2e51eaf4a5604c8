/*
 * A background task whose doInBackground does nothing and always yields null.
 */
package dev.env.videotomp3.async;

public class MediaExtractorAsync extends MediaAsync<String,String,Object> {

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
