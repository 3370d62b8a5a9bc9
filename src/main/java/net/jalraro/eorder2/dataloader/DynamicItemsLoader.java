package net.jalraro.eorder2.dataloader;

import android.os.AsyncTask;

/**
 * Loads a list page by page in the background: each loadMore reads the next pageLimit items from
 * the current offset, and onPostExecute returns where the next page starts. A page that moves the
 * offset no further means there is nothing more to load.
 */
public abstract class DynamicItemsLoader<Params, Result> implements OnDynamicDataLoaderListener<Params, Result> {
    public static final int DEFAULT_PAGE_LIMIT = 30;

    private int offset = 0;
    private int pageLimit = DEFAULT_PAGE_LIMIT;
    private boolean noMoreDataToLoad = false;
    private LoadingTask loadingTask;
    private OnNoMoreDataToLoadListener onNoMoreDataToLoadListener;

    public int getOffset() {
        return offset;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    public void setPageLimit(int pageLimit) {
        this.pageLimit = pageLimit;
    }

    public boolean isLoading() {
        return loadingTask != null;
    }

    public void setOnNoMoreDataToLoadListener(OnNoMoreDataToLoadListener onNoMoreDataToLoadListener) {
        this.onNoMoreDataToLoadListener = onNoMoreDataToLoadListener;
    }

    /**
     * Starts loading the next page. Returns false, and starts nothing, while a page is loading or
     * after the last page.
     */
    public boolean loadMore() {
        if (loadingTask != null || noMoreDataToLoad) {
            return false;
        }
        onPreExecute();
        loadingTask = new LoadingTask(offset, pageLimit);
        // No params: a null array, since an empty one made here could not be typed as Params[].
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Params[]) null);
        return true;
    }

    /**
     * Stops a running page load; its result is dropped. The offset stays, so loadMore goes on
     * from there.
     */
    public void cancel() {
        if (loadingTask != null) {
            loadingTask.cancel(false);
            loadingTask = null;
            onCancelled();
        }
    }

    /**
     * Cancels any running load and starts again from the first page on the next loadMore.
     */
    public void reset() {
        cancel();
        offset = 0;
        noMoreDataToLoad = false;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onCancelled() {
    }

    /**
     * Receives the end of the list: the last page added nothing.
     */
    public interface OnNoMoreDataToLoadListener {
        void onNoMoreDataToLoad();
    }

    private void onPageLoaded(LoadingTask task, Result result) {
        if (task != loadingTask) {
            // Cancelled or reset while it ran.
            return;
        }
        int startOffset = offset;
        int nextOffset = onPostExecute(result);
        offset = nextOffset;
        loadingTask = null;
        if (nextOffset <= startOffset) {
            noMoreDataToLoad = true;
            if (onNoMoreDataToLoadListener != null) {
                onNoMoreDataToLoadListener.onNoMoreDataToLoad();
            }
        }
    }

    private class LoadingTask extends AsyncTask<Params, Void, Result> {
        private final int taskOffset;
        private final int taskLimit;

        LoadingTask(int taskOffset, int taskLimit) {
            this.taskOffset = taskOffset;
            this.taskLimit = taskLimit;
        }

        @Override
        protected Result doInBackground(Params... params) {
            return DynamicItemsLoader.this.doInBackground(taskOffset, taskLimit, params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onPageLoaded(this, result);
        }
    }
}
