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

        this.cancelled = true;
    }

    @Override
    public void cancel() {
        // markReady sets cancelled after sending the start event: cancel sends the event only if
        // it runs before the item is ready.
        if (cancelled) {
            return;
        }

        super.cancel();

        sendStartEvent();
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }
}
