package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.BitmapCache;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Shows a decoded image, shared through BitmapCache under cacheKey. Each holder calls acquire, and
 * releaseImage drops this item's hold. Decoding runs on a background thread.
 */
public class ImageMedia extends BaseMedia {
    private WeakReference<SelfRecyclingImageView> viewRef;
    private Thread prepareThread = null;
    private boolean awaitingSet = false;
    private boolean preparing = false;
    private boolean stoppedWhilePreparing = false;
    private boolean isBackground;
    public final String logTag = "XFA:Image";
    private String cacheKey = null;
    private CachedBitmap bitmap = null;

    public ImageMedia(Player player, FrameLayout layoutContainer) {
        super(player, layoutContainer);
    }

    @Override
    public void markReady() {
        super.markReady();

        // Set the cache key
        cacheKey = options.get("uri") + "_" + this.region.layout.getLayoutId() + "_" + this.region.regionName;

        // Mark as ready
        this.setReady(true);
    }

    /**
     * Begins decoding early. A cache hit is acquired here, so it stays held until releaseImage.
     * awaitingSet is cleared, so the decode does not display the image until start asks for it.
     */
    @Override
    public void preload() {
        // Load the bitmap out of the cache, or prepare it on a new thread
        bitmap = BitmapCache.get(cacheKey);
        if (bitmap == null) {
            awaitingSet = false;

            preparing = true;
            prepareThread = new Thread(prepareTask, "PrepareImage" + this.fileId);
            prepareThread.setName("PrepareImage" + this.fileId);
            prepareThread.start();
        } else {
            bitmap.acquire();
        }

        // Always super the preload
        super.preload();
    }

    @Override
    public synchronized void start(int offset) throws Exception {
        isBackground = this.fileId.equals("background");
        stoppedWhilePreparing = false;

        // With no bitmap yet, awaitingSet makes prepareTask post setImageTask when decoding ends.
        // A second thread starts only if none is preparing, so preload and start never decode
        // twice.
        if (bitmap == null) {
            awaitingSet = true;

            if (!preparing) {
                preparing = true;
                prepareThread = new Thread(prepareTask, "PrepareImage" + this.fileId);
                prepareThread.setName("PrepareImage");
                prepareThread.start();
            }
        } else {
            // Set the image on the UI thread
            this.player.runOnUiThread(setImageTask);
        }

        super.start(offset);
    }

    @Override
    public void stop() {
        // A decode still running lets go of the image it makes rather than showing it
        synchronized (this) {
            awaitingSet = false;
            stoppedWhilePreparing = preparing;
        }

        // Remove the view and unbind the image
        this.releaseImage();

        super.stop();
    }

    // Prepare image task (decode the file and store the bitmap)
    private Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!ImageMedia.this.active)
                    return;

                InputStream is = null;
                boolean succeeded = true;
                try {
                    if (cacheKey == null)
                        throw new Exception("Cache Identifier is Null");

                    // Try and get the cached version again
                    bitmap = BitmapCache.get(cacheKey);

                    // No bitmap, make one.
                    if (bitmap == null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // Get a copy of the file URI
                        String raw_file = ImageMedia.this.options.get("uri");

                        // Get just the bounds for the image
                        is = FileManager.getInstance(player).openFile(player, raw_file);
                        // This pass reads only the dimensions, without allocating pixels. The
                        // stream is reopened because this pass consumes it.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, options);

                        // Close the stream and re-open it
                        is.close();
                        is = null;

                        // Work out the sample size
                        int MAX_TEX = Math.max(width, height);

                        int scale = 1;
                        if (options.outHeight > MAX_TEX || options.outWidth > MAX_TEX) {
                            // Power-of-two sample size nearest the shrink ratio. For a 1920x1080
                            // region, MAX_TEX is 1920. An 8000-pixel image gives ratio 0.24, log2
                            // 2.06, rounded to 2, so scale 4 and 2000 pixels. A 3000-pixel image
                            // gives scale 2, which yields 1500, below the region size.
                            scale = (int) Math.pow(2, (int) Math.round(Math.log(MAX_TEX / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
                        }

                        // Set decode the image
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        is = FileManager.getInstance(player).openFile(player, raw_file);
                        try {
                            // A NullPointerException here is treated as an undecodable image. It
                            // is recorded against the file, then rethrown to the general handler.
                            bitmap = new CachedBitmap(cacheKey, player.getResources(), BitmapFactory.decodeStream(is, null, options));
                        } catch (NullPointerException e) {
                            FileManager.getInstance(player).putError(ImageMedia.this.options.get("uri"), "Unsupported Image. Unable to decode.");
                            throw new Exception("Unsupported Image. Unable to decode.");
                        }

                        // Store the decoded size
                        bitmap.setDecodedSize(options.outWidth, options.outHeight);

                        // Add it to the bitmap cache
                        BitmapCache.put(cacheKey, bitmap);
                    }

                    // Mark the bitmap as in use
                    bitmap.acquire();

                } catch (OutOfMemoryError e) {
                    // Every failure clears succeeded, so no image is set, and drops any view or
                    // bitmap this item holds.
                    succeeded = false;
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.ERROR, logTag, "Prepare Image - Out of Memory Error for" + ImageMedia.this.options.get("uri")));
                    releaseImage();
                } catch (IOException e) {
                    succeeded = false;
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.ERROR, logTag, "Prepare Image - I/O Exception, please check your selected storage."));
                    releaseImage();
                } catch (Exception e) {
                    succeeded = false;
                    String message = (Strings.isNullOrEmpty(e.getMessage()))
                            ? "Prepare Image - Problem decoding image, likely an issue with the image DPI."
                            : "Prepare Image - General Error, message = " + e.getMessage();
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.ERROR, logTag, message));
                    releaseImage();
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Problem closing is, nothing can be done
                        }
                }

                // Cleared whatever the outcome, so a later start can start a new decode. Locked
                // with start and stop, so neither can slip between the test and the set.
                synchronized (ImageMedia.this) {
                    preparing = false;
                    // set the image (if awaiting set)
                    if (awaitingSet && ImageMedia.this.active && succeeded)
                        player.runOnUiThread(setImageTask);
                    // stopped while decoding: release what was acquired above
                    else if (succeeded && stoppedWhilePreparing)
                        releaseImage();
                    stoppedWhilePreparing = false;
                }
            } catch (NullPointerException e) {
                Log.e("Runnable", "Unable to prepareImage");
            }
        }
    };

    // The set image task (sets the CachedBitmap as the imageView for this view)
    private Runnable setImageTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Check if the region has finished
                if (!active) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.WARNING, "setImage", "Reached Set Image when the Region had finished"));

                    // Release any image we hold
                    releaseImage();
                    return;
                }

                if (bitmap == null || !bitmap.hasBitmap())
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");

                // Setup a new view for this image
                SelfRecyclingImageView imageView = new SelfRecyclingImageView(player.getApplicationContext());
                // Weak, so this item does not keep the view alive. hasView reports only whether
                // the reference is set.
                viewRef = new WeakReference<SelfRecyclingImageView>(imageView);

                // Compute the layout for the image view
                Bounds bounds = computeLayout(bitmap.getDecodedWidth(), bitmap.getDecodedHeight());

                // Animate in the image
                AnimatorSet animIn = null;
                boolean animate = options.isAnimated("transIn");
                // Background images never animate. Without animation, the bounds are applied
                // directly as margins and size.
                if (animate && !isBackground) {
                    try {
                        animIn = options.buildAnimation(player, region.layout.bounds, imageView, bounds, "transIn", "transInDuration", "transInDirection");
                    } catch (Exception e) {
                        // Failed to animate, just set it
                        animate = false;
                    }
                }
                if (!animate || isBackground) {
                    // Set the layout immediately
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bounds.getWidth(), bounds.getHeight());
                    layoutParams.leftMargin = bounds.left;
                    layoutParams.topMargin = bounds.top;
                    imageView.setLayoutParams(layoutParams);
                }

                // Set options
                ImageView.ScaleType scaleType = (options.getOr("scaleType", "center").equals("stretch")) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER;
                imageView.setImageDrawable(bitmap);
                imageView.setScaleType(scaleType);

                // Run it
                addViewToLayout();

                if (!isBackground && animate && animIn != null)
                    animIn.start();
            } catch (IllegalArgumentException iae) {
                XmdsTaskManager.submitLogEvent(new LogEntry(player.getApplicationContext(), LogEntry.ERROR, "setImage", "Exception setting image: " + iae.getMessage()));
            } catch (NullPointerException ne) {
                Log.e("Runnable", "Unable to setImage");
            }
        }
    };

    /**
     * The view is hidden, detached and cleared before the bitmap is released, so the view never
     * draws a recycled bitmap. recycleIfUnused frees the pixels only when no holder remains.
     */
    private void releaseImage() {
        // Remove the view and unbind the image
        if (viewRef != null) {
            SelfRecyclingImageView imageView = viewRef.get();
            imageView.setVisibility(View.GONE);
            removeViewFromLayout();
            imageView.setImageDrawable(null);
            viewRef.clear();
            viewRef = null;
        }

        if (bitmap != null) {
            bitmap.release();

            // Attempt an immediate clean up.
            bitmap.recycleIfUnused();

            // unbind from the CachedBitmap
            bitmap = null;
        }
    }

    /**
     * Get the layout that the image should be in
     *
     * @param nativeWidth  Native Width of the Image
     * @param nativeHeight Native Height of the Image
     * @return The Bounds that should be used
     */
    private Bounds computeLayout(int nativeWidth, int nativeHeight) {
        // Only "center" preserves the aspect ratio. Any other scale type fills the whole region.
        // For a 1920x1080 region (ratio 1.78), a 1000x1000 image is narrower, so it gets width
        // 1080 and, centered, left offset (1920-1080)/2 = 420. A 4000x1000 image is wider, so it
        // gets height 480 and, at middle, top offset 300.
        int resizeWidth = width;
        int resizeHeight = height;

        int resizeTop = top;
        int resizeLeft = left;

        // keep the aspect ratio when centering
        if (this.options.getOr("scaleType", "center").equals("center")) {

            float imageRatio = nativeWidth / ((float) nativeHeight);
            float blockRatio = (float) width / (float) height;

            // image is wider than the region
            if (imageRatio > blockRatio) {
                resizeHeight = (int) (width / imageRatio);

                // work out offset
                String valign = options.getOr("valign", "middle");
                if (valign.equals("middle"))
                    resizeTop += (height - resizeHeight) / 2;
                else if (valign.equals("bottom"))
                    resizeTop += height - resizeHeight;
            } else {
                // image is narrower than the region
                resizeWidth = (int) (imageRatio * height);

                // work out offset
                String align = options.getOr("align", "center");
                if (align.equals("center"))
                    resizeLeft += (width - resizeWidth) / 2;
                else if (align.equals("right"))
                    resizeLeft += width - resizeWidth;
            }
        }

        return new Bounds(resizeTop, resizeLeft, resizeWidth, resizeHeight);
    }

    @Override
    public boolean isAvailable() {
        // Ask the FileManager
        return FileManager.getInstance(player).isFileAvailable(player, options.get("uri"));
    }

    @Override
    public View getView() {
        return (viewRef == null) ? null : viewRef.get();
    }

    @Override
    public boolean hasView() {
        return (viewRef != null);
    }
}
