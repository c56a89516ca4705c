package uk.org.galrivio.media;

import android.widget.FrameLayout;

import uk.org.galrivio.player.Player;

public class HtmlMedia extends WebViewMedia {

    public final String logTag = "XFA:Html";

    public HtmlMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();

        this.transparent = options.getInt("transparency", 1) == 1;

        sendStartEvent();

        this.preloaded = true;
    }

    @Override
    public void preload() {
        // markReady sets preloaded after sending the start event: preload sends the event only if
        // it runs before the item is ready.
        if (preloaded) {
            return;
        }

        super.preload();

        sendStartEvent();
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }
}
