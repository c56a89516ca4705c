/*
 * Carries an enabled flag that stays false unless the one-argument constructor sets it.
 */
package uk.org.galrivio.messages;

public class ScheduleUpdateEvent {
    private boolean enabled = false;

    public ScheduleUpdateEvent() { }

    public ScheduleUpdateEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
