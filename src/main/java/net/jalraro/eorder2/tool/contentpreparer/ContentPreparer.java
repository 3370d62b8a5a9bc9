package net.jalraro.eorder2.tool.contentpreparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads content ahead of time on one background thread, keyed by name: prepareContent starts a
 * load, getContent hands back its result (waiting for it if needed) or loads on the spot when
 * nothing was prepared under that key.
 */
public class ContentPreparer<T> {

    private final Map<String, Future<T>> preparedContents = new HashMap<>();
    private ExecutorService executor;
    private boolean disposed;

    /**
     * Starts loading in the background under key. A load already waiting under the same key is
     * cancelled and replaced. Does nothing once the preparer is disposed.
     */
    public synchronized void prepareContent(String key, final ContentLoader<T> loader) {
        if (disposed) {
            return;
        }
        Future<T> previous = preparedContents.remove(key);
        if (previous != null) {
            previous.cancel(true);
        }
        Future<T> future = getExecutor().submit(new Callable<T>() {
            @Override
            public T call() {
                return loader.loadContent();
            }
        });
        preparedContents.put(key, future);
    }

    /**
     * Returns the content prepared under key and forgets it, waiting until its load ends. With no
     * usable prepared content (none started, cancelled, or the preparer disposed) the given loader
     * runs on the caller's thread. An exception thrown inside a background load is rethrown here.
     */
    public T getContent(String key, ContentLoader<T> loader) throws Exception {
        Future<T> future;
        synchronized (this) {
            future = preparedContents.remove(key);
        }
        if (future != null) {
            try {
                return future.get();
            } catch (CancellationException e) {
                // fall through to loading on the caller's thread
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
        }
        return loader.loadContent();
    }

    /**
     * Cancels every prepared load and forgets them; the preparer stays usable.
     */
    public synchronized void cancelAll() {
        List<Future<T>> futures = new ArrayList<>(preparedContents.values());
        preparedContents.clear();
        for (Future<T> future : futures) {
            future.cancel(true);
        }
    }

    /**
     * Cancels every prepared load and stops the background thread. Later prepareContent calls do
     * nothing and getContent loads on the caller's thread.
     */
    public synchronized void dispose() {
        cancelAll();
        disposed = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ContentPreparer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }
}
