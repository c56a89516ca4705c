package uk.org.galrivio.messages;

public class ValueHolder {
    public final int value;

    public ValueHolder(int value) {
        this.value = value;
    }
}
