/*
 * Carries an active flag: false from the no-argument constructor, otherwise the given initial
 * state.
 */
package uk.org.galrivio.messages;

public class PrepareNextLayoutEvent {

    private boolean active = false;

    public PrepareNextLayoutEvent() {
    }

    public PrepareNextLayoutEvent(boolean initialState) {
        this.active = initialState;
    }

    public boolean getActive() {
        return this.active;
    }
}
