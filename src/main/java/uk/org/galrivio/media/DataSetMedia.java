package uk.org.galrivio.media;

import android.widget.FrameLayout;

import uk.org.galrivio.player.Player;

public class DataSetMedia extends WebViewMedia {
    public final String logTag = "XFA:DataSet";

    public DataSetMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();
        loadContent();

        this.preloaded = true;
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public void preload() {
        // markReady has loaded the content and set preloaded. Returning here keeps preload
        // from loading it a second time.
        if (preloaded) {
            return;
        }

        super.preload();

        loadContent();
    }
}
