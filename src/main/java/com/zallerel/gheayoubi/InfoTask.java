package com.zallerel.gheayoubi;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (MetadataFetchTask, LocalInfoTask, RemoteInfoTask), so a
 * screen can hold whichever one is running in one field and cancel it.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
