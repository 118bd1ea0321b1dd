/*
 * Abstract listener base that requires both SimpleAsyncTask callbacks to be implemented.
 */
package com.ralnoren.android.api.requests;

public abstract class SimpleListenerAsyncTask<OUT> implements SimpleAsyncTask.SimpleAsyncTaskInterface<OUT> {

    @Override
    public abstract void onComplete(OUT result);

    @Override
    public abstract void onFailed();

}
