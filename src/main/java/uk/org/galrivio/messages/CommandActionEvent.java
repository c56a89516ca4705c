/*
 * Carries one mutable public field, the name given at construction.
 */
package uk.org.galrivio.messages;

public class CommandActionEvent {
    public String name;

    public CommandActionEvent(String name) {
        this.name = name;
    }
}
