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
        sendStartEvent();

        this.preloaded = true;
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public void preload() {
        // markReady has sent the start event and set preloaded. Returning here keeps preload
        // from sending it a second time.
        if (preloaded) {
            return;
        }

        super.preload();

        sendStartEvent();
    }
}
