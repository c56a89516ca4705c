/*
 * Carries one read-only text string, set at construction and returned by getText.
 */
package uk.org.galrivio.messages;

public class InstallUpdateEvent {
    private String text;

    public InstallUpdateEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
