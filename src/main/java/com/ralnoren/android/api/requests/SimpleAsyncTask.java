/*
 * AsyncTask that stores its input parameters at construction and reports the result to a
 * SimpleAsyncTaskInterface listener when it completes.
 */
package com.ralnoren.android.api.requests;

import android.os.AsyncTask;

public class SimpleAsyncTask<IN, PROGRESS, OUT> extends AsyncTask<IN, PROGRESS, OUT> {

    private SimpleAsyncTaskInterface<OUT> listener;
    private IN[] inParameters;

    public SimpleAsyncTask(SimpleAsyncTaskInterface<OUT> listener, IN... inParameters) {
        this.listener = listener;
        this.inParameters = inParameters;
    }

    /**
     * Starts the task with the stored parameters; AsyncTask allows only one execution per
     * instance.
     */
    public void execute() {
        super.execute(inParameters);
    }

    protected OUT doInBackground(IN... params) {
        return null;
    }

    /**
     * As written, doInBackground yields null, so the listener receives null unless a subclass
     * overrides it; this class never calls onFailed.
     */
    protected void onPostExecute(OUT result) {
        listener.onComplete(result);
    }

    public interface SimpleAsyncTaskInterface<T> {
        void onComplete(T result);

        void onFailed();
    }

}
