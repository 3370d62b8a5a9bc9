/*
 * Measures the nanoseconds between start and finish calls keyed by name and logs a debug line for
 * each finished timing. A shared instance comes from getInstance, and separate instances can carry
 * their own tag and enabled flag.
 */
package net.jalraro.eorder2.tool;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.misc.MLog;


public class SpeedLogger {

    private static final String LOG_TAG = SpeedLogger.class.getSimpleName();

    private static final SpeedLogger instance = new SpeedLogger();

    private final Map<String, Long> times = new HashMap<>();

    /**
     * While disabled, no timing is recorded, removed or logged, and entries made before disabling
     * stay in the map.
     */
    private boolean enabled = true;

    private String logTag = LOG_TAG;

    public SpeedLogger() {

    }

    public SpeedLogger(String logTag) {
        this.logTag = logTag;
    }

    public SpeedLogger(String logTag, boolean enabled) {
        this.logTag = logTag;
        this.enabled = enabled;
    }

    public static SpeedLogger getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void start(String name) {

        if(!enabled) {
            return;
        }

        // Starting the same name again overwrites its earlier start time.
        times.put(name, System.nanoTime());

    }

    public void finish(String name) {

        if(!enabled) {
            return;
        }

        // Removing the entry makes a second finish for the same name log the not-started warning;
        // a stored time of 0 is treated the same way.
        final Long time = times.remove(name);

        if(time != null && time != 0 ) {

            final long elapsedSpeed = System.nanoTime() - time;

            log(name, elapsedSpeed);

        } else {
            MLog.w(logTag, name + " was not started, but finished");
        }

    }

    /**
     * Drops a timing without logging anything.
     */
    public void cancel(String name) {

        if(!enabled) {
            return;
        }

        times.remove(name);

    }

    protected void log(String name, long elapsed) {
        // Logs both nanoseconds and seconds, for example 1500000000 ns prints as 1.5 s.
        MLog.d(logTag, name + ", speed, " + elapsed + ", ns, " + (elapsed/1000000000.0) + ", s");
    }

}
