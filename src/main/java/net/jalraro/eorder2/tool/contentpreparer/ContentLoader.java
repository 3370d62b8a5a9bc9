package net.jalraro.eorder2.tool.contentpreparer;

/**
 * Loads one piece of content (for example one page of a sync), for ContentPreparer to run now or
 * ahead of time.
 */
public interface ContentLoader<T> {

    /**
     * Runs on the caller's thread or on the preparer's background thread. Errors the caller wants
     * to see belong in the result rather than thrown.
     */
    T loadContent();
}
