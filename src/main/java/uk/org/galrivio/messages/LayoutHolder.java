package uk.org.galrivio.messages;

import uk.org.galrivio.player.Layout;

public class LayoutHolder {

    public Layout layout;

    public LayoutHolder(Layout layout) {
        this.layout = layout;
    }
}
