/*
 * Carries a disabled flag, false unless the one-argument constructor passes true; getDisabled
 * returns it.
 */
package uk.org.galrivio.messages;

public class InterruptEndEvent {
    private boolean disabled = false;

    public InterruptEndEvent() {
    }

    public InterruptEndEvent(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean getDisabled() {
        return this.disabled;
    }
}
