package uk.org.galrivio.messages;

import android.os.SystemClock;

/**
 * Carries an active flag and a deadline on the SystemClock.uptimeMillis clock. Given no deadline,
 * an inactive event gets the current uptime and an active one 500 ms later, e.g. uptime 10000
 * gives 10500.
 */
public class StartNextLayoutEvent {

    private boolean active;
    private long deadline;

    public StartNextLayoutEvent() {
        this(false, SystemClock.uptimeMillis());
    }

    public StartNextLayoutEvent(boolean active) {
        this(active, SystemClock.uptimeMillis() + 500);
    }

    public StartNextLayoutEvent(boolean active, long deadline) {
        this.active = active;
        this.deadline = deadline;
    }

    public boolean getActive() {
        return this.active;
    }

    public long getDeadline() {
        return  this.deadline;
    }
}
