package com.mitaria.conferencecaller;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/*
 * Cursor loader class that:
 * 1) Manages the Cursor's lifecycle
 * 2) Asynchronously loads the Cursor
 *
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {

    /** The Cursor object */
    private Cursor mCursor;

    /**
     * Creates a SimpleCursorLoader
     * @param context The Context of the Loader
     */
    public SimpleCursorLoader(Context context) {
        super(context);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // In case we're still running
        onStopLoading();

        // Close the Cursor
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    /*
     * Begins the background thread
     */
    @Override
    protected void onStartLoading() {

        // If stored results exist, return them
        if (mCursor != null) {
            // A cached cursor is delivered at once. A reload happens only if the content changed
            // or nothing is cached yet.
            deliverResult(mCursor);
        }

        // If the contents have changed due to an onContentChanged callback or the Cursor
        // isn't available, begin loading
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    /*
     * Cancels the asynchronous load
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current asynchronous load
        cancelLoad();
    }

    /**
     * Delivers a {@link Cursor} to the client if still connected
     * to the client. This may be called on a separate thread.
     * @param result The Cursor delivered to the client
     */
    @Override
    public void deliverResult(Cursor result) {
        // If the Loader was reset, don't deliver the Cursor
        if (isReset()) {
            // After a reset there is no receiver, so the arriving cursor is closed here.
            if (result != null) {
                result.close();
            }
            return;
        }
        // Cache the current Cursor
        Cursor oldCursor = mCursor;
        mCursor = result;

        // If the Loader has started, deliver the Cursor
        // Then close oldCursor's resources
        if (isStarted()) {
            super.deliverResult(result);
        }
        // The old cursor is closed only after the new one is delivered, and never when it is the
        // same object, so the client never holds a closed cursor.
        if (oldCursor != null && oldCursor != result && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Closes the provided Cursor
     * @param cursor A Cursor object to close, or null
     */
    @Override
    public void onCanceled(Cursor cursor) {
        // A cancelled load's cursor is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
