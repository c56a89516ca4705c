package uk.org.galrivio.media;

import android.net.Uri;
import android.widget.FrameLayout;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

/**
 * Video media (type "video") played from a file in the player's storage.
 */
public class StoredVideoMedia extends VideoMedia {

	public final String typeTag = "XFA:Video";

	public StoredVideoMedia(Player player, FrameLayout frame) {
		super(player, frame);
	}

	@Override
	public void markReady() {
		super.markReady();

		File file = FileManager.getFile(this.player, options.get("uri"));

		// Must be a file that exists.
		if (!file.exists() || !file.isFile()) {
			this.setReady(false);
			return;
		}

		this.videoUri = Uri.parse("file://" + file.getAbsolutePath());
		this.setReady(true);
	}

	@Override
	public boolean isAvailable() {
		if (!this.isReady())
			return false;

		// Get the file name out of media options
		String fileName = this.options.get("uri");

		// Active?
		return FileManager.getInstance(this.player).isFileAvailable(this.player, fileName);
	}
}
