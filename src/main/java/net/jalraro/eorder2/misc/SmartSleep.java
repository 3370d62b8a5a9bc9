package net.jalraro.eorder2.misc;

/**
 * Simple class for sleeping and waking up process, following
 * sleep function executions will take timeToSleep if other thread
 * did not call wakeUp function.
 */
public class SmartSleep {

    private Object lock = new Object();
    private int timeToSleep = 0;

    public int getTimeToSleep() {
        return timeToSleep;
    }

    public void setTimeToSleep(int timeToSleep) {
        this.timeToSleep = timeToSleep;
    }

    // A time of 0 waits until wakeUp is called
    public void sleep() {
        synchronized (lock) {
            try {
                if (timeToSleep == 0) lock.wait();
                else lock.wait(timeToSleep);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Same as sleep() but for a one-off time in milliseconds; 0 waits until wakeUp, and a negative
     * value makes wait throw IllegalArgumentException.
     */
    public void sleep(int millis) {
        synchronized (lock) {
            try {
                if (millis == 0) lock.wait();
                else lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Wakes every thread sleeping on this object; a call made while nobody waits is not
     * remembered.
     */
    public void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

}
