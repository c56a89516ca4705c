/*
 * Carries two independent flags, interrupt and noTransition, both fixed at construction; with no
 * default constructor, both must be given.
 */
package uk.org.galrivio.messages;

public class StopLayoutEvent {
    private boolean interrupt;
    private boolean noTransition;

    public StopLayoutEvent(boolean interrupt, boolean noTransition) {
        this.interrupt = interrupt;
        this.noTransition = noTransition;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public boolean isNoTransition() {
        return noTransition;
    }
}
