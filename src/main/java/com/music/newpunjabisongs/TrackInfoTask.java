package com.music.newpunjabisongs;

import android.os.AsyncTask;

/**
 * A track-info lookup in the background. Subclasses call back only from onPostExecute, which
 * AsyncTask skips once the task is cancelled, so a cancelled lookup calls back nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
