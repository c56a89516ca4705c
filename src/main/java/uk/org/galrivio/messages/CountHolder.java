package uk.org.galrivio.messages;

public class CountHolder {
    public int count;

    public CountHolder(int count) {
        this.count = count;
    }
}
