/*
 * Carries one boolean value, set at construction and read through getValue.
 */
package uk.org.galrivio.messages;

public class SyncSubscribeEvent {

    private  boolean value;

    public SyncSubscribeEvent(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }
}
