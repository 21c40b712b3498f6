package de.mivivan;

import android.os.AsyncTask;

/**
 * <p>
 * Runs tasks side by side on the thread pool, so a long running task doesn't hold up the others.
 *
 */
public final class AsyncTaskExecutionHelper {

    private AsyncTaskExecutionHelper() {
    }

    @SafeVarargs
    public static <P> void executeParallel(final AsyncTask<P, ?, ?> pTask, final P... pParams) {
        pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pParams);
    }
}
