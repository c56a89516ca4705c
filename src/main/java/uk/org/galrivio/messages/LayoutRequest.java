package uk.org.galrivio.messages;

import uk.org.galrivio.player.Layout;

public class LayoutRequest {

    public Layout layout;

    public LayoutRequest(Layout layout) {
        this.layout = layout;
    }

}
