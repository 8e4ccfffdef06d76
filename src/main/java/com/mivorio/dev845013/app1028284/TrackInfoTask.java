package com.mivorio.dev845013.app1028284;

import android.os.AsyncTask;

/**
 * The track-info lookups the screens hold in one field and cancel. Params is Object because a
 * screen runs them all through that field, with a String URI or an AssetFileDescriptor.
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
