/*
 * Carries one text string in a public, mutable field.
 */
package uk.org.galrivio.messages;

public class SuCheckResultEvent {
    public String text;

    public SuCheckResultEvent(String text) {
        this.text = text;
    }
}
