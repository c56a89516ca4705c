/*
 * Turns an incoming image share intent into a BitmapLoader event on the default EventBus, carrying
 * the path of the shared URI. Intents with no MIME type, a non-image type or no stream extra are
 * dropped without any message.
 */
package uk.org.galrivio.alarms;

import de.greenrobot.event.EventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import uk.org.galrivio.messages.BitmapLoader;

public class ExternalScreenShotReceiver extends BroadcastReceiver {

    public ExternalScreenShotReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String mime = intent.getType();

        if(mime == null)
            return;

        // Any image subtype passes, for example image/png or image/jpeg.
        if(mime.startsWith("image/")) {

            //the uri for the screen shot
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (imageUri == null)
                return;

            //the path of the screen shot
            String imagePath = imageUri.getPath();

            //Post the screen shot path
            EventBus.getDefault().post(new BitmapLoader(imagePath));
        }
    }
}
