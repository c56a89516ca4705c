/*
 * Carries one integer number, set at construction and read through getNumber.
 */
package uk.org.galrivio.messages;

public class LayoutChangedEvent {
    private int number;

    public LayoutChangedEvent(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

}
