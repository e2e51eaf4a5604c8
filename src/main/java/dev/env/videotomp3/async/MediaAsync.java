package dev.env.videotomp3.async;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks; AsyncTask gives THREAD_POOL_EXECUTOR and executeOnExecutor.
 */
public abstract class MediaAsync<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
