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

        loadContent();

        this.preloaded = true;
    }

    @Override
    public void preload() {
        // markReady sets preloaded after loading the content: preload loads it only if
        // it runs before the item is ready.
        if (preloaded) {
            return;
        }

        super.preload();

        loadContent();
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }
}
