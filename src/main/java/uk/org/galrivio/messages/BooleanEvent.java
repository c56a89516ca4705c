package uk.org.galrivio.messages;

public class BooleanEvent {

    private  boolean value;

    public BooleanEvent(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return this.value;
    }
}
