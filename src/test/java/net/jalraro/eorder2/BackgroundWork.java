package net.jalraro.eorder2;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: waits until the AsyncTask pools are idle and their results are posted back. */
final class BackgroundWork {

    private BackgroundWork() {
    }

    /** Idles the main looper until no AsyncTask runs or waits (or 20 s pass). */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
