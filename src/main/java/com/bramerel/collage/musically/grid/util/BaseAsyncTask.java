package com.bramerel.collage.musically.grid.util;

/**
 * The task shape the editor's own tasks extend.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
}
