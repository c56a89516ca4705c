/*
 * Carries a single integer count, set when the event is built.
 */
package uk.org.galrivio.messages;

public class HeartBeatEvent {
    public int count;

    public HeartBeatEvent(int count) {
        this.count = count;
    }
}
