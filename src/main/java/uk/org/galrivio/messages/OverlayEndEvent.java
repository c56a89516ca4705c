/*
 * Carries one Layout reference in a mutable public field.
 */
package uk.org.galrivio.messages;

import uk.org.galrivio.player.Layout;

public class OverlayEndEvent {

    public Layout layout;

    public OverlayEndEvent(Layout layout) {
        this.layout = layout;
    }
}
