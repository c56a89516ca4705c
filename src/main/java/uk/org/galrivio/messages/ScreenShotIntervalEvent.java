/*
 * Carries one final integer value, fixed when the event is built.
 */
package uk.org.galrivio.messages;

public class ScreenShotIntervalEvent {
    public final int value;

    public ScreenShotIntervalEvent(int value) {
        this.value = value;
    }
}
