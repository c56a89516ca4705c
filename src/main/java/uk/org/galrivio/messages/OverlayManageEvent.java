/*
 * Carries no data; receivers react to the event type alone.
 */
package uk.org.galrivio.messages;

public class OverlayManageEvent {
}
