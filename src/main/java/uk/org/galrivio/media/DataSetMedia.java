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

        this.cancelled = true;
    }

    @Override
    public boolean isAvailable() {
        return this.isReady();
    }

    @Override
    public void cancel() {
        // markReady has sent the start event and set cancelled. Returning here keeps cancel
        // from sending it a second time.
        if (cancelled) {
            return;
        }

        super.cancel();

        sendStartEvent();
    }
}
