package com.bramerel.collage.musically.grid.util;

import android.os.AsyncTask;

/**
 * Work run off the main thread, with its result handed back on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
