/*
 * Carries one Layout reference in a mutable public field.
 */
package uk.org.galrivio.messages;

import uk.org.galrivio.player.Layout;

public class OverlayStartEvent {

    public Layout layout;

    public OverlayStartEvent(Layout layout) {
        this.layout = layout;
    }

}
