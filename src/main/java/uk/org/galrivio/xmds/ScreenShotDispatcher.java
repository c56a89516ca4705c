package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class ScreenShotDispatcher implements Runnable {
    private final String tag = "XFA:ScreenShotDispatch";
    private Context context;
    private XmdsTaskManager xmdsHandler;
    private Thread thread;
    private Bitmap bitmap;

    public ScreenShotDispatcher(Context appContext, Bitmap screenShotBitmap) {
        context = appContext;
        bitmap = screenShotBitmap;
    }

    public void setXmdsHandler(XmdsTaskManager xmdsHandler) {
        this.xmdsHandler = xmdsHandler;
    }


    public void setThread(Thread thread) {
        synchronized (xmdsHandler) {
            this.thread = thread;
        }
    }

    @Override
    public void run() {
        try {
            // This code will actually run in the other thread; the one
            // calling the method will simply return after having
            // created the new thread.

            setThread(Thread.currentThread());

            // If we are resetting don't bother.
            if (AppSettings.isServerChanged()) {
                return;
            }

            // Submit the screenshot to XMDS unless the XMDS version is 3
            XmdsClient xmdsClient = XmdsClientFactory.createClient(context);

            if (xmdsClient.getXmdsVersion() != 3) {

                // Send the screenshot
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                // Should we scale?
                if (AppSettings.getScreenShotSize() != 0) {

                    int screenShotWidth = AppSettings.getScreenShotSize();
                    int screenShotHeight = AppSettings.getScreenShotSize();

                    // Keep the aspect ratio
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        float ratio = (float) bitmap.getWidth() / (float)bitmap.getHeight();
                        screenShotHeight = (int)((float)screenShotHeight / ratio);
                    }
                    else {
                        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                        screenShotWidth = (int)(screenShotWidth * ratio);
                    }

                    Bitmap scaledScreenShot = Bitmap.createScaledBitmap(bitmap, screenShotWidth, screenShotHeight, true);

                    // Screenshot is a JPEG at 90% quality.
                    scaledScreenShot.compress(Bitmap.CompressFormat.JPEG, 90, byteStream);

                    // Close the screenshot bitmap
                    scaledScreenShot.recycle();

                } else {
                    // Screenshot is a JPEG at 90% quality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteStream);
                }

                xmdsClient.submitScreenshot(byteStream.toByteArray());
            }

            bitmap.recycle();
            bitmap = null;

        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:ScreenShotDispatch - Run", e.getMessage()));
        }
    }
}
