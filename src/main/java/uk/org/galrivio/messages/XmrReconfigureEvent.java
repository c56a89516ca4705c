/*
 * Carries an active flag; the no-argument constructor sets it false, the other uses the given
 * value.
 */
package uk.org.galrivio.messages;

public class XmrReconfigureEvent {
    private boolean active;

    public XmrReconfigureEvent(boolean active) {
        this.active = active;
    }

    public XmrReconfigureEvent() {
        this.active = false;
    }

    public boolean getActive() {
        return active;
    }
}
