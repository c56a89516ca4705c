package uk.org.galrivio.media;

import android.net.Uri;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

/**
 * Video media (type "localvideo") played from a URI on the device, given in the options.
 */
public class LocalVideoMedia extends VideoMedia {
    final public String typeTag = "XFA:LocalVideo";

    public LocalVideoMedia(Player player, FrameLayout container) {
        super(player, container);
    }

    @Override
    public void markReady() {
        super.markReady();

        try {
            this.videoUri = Uri.parse(URLDecoder.decode(this.options.get("uri"), "UTF-8"));

            setReady(true);
        } catch (UnsupportedEncodingException e) {
            setReady(false);
        }
    }

    @Override
    public boolean isAvailable() {
        if (!isReady())
            return false;

        // Available unless the file manager reports an error for this uri
        return !FileManager.getInstance(this.player).hasError(this.options.get("uri"));
    }
}
