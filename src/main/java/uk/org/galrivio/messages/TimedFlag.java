package uk.org.galrivio.messages;

import android.os.SystemClock;

public class TimedFlag {

    private boolean active;
    private long deadline;

    public TimedFlag() {
        this(false, SystemClock.uptimeMillis());
    }

    public TimedFlag(boolean active) {
        this(active, SystemClock.uptimeMillis() + 500);
    }

    public TimedFlag(boolean active, long deadline) {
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
