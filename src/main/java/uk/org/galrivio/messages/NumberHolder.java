package uk.org.galrivio.messages;

public class NumberHolder {
    private int number;

    public NumberHolder(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

}
