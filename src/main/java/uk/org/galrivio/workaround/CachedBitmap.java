package uk.org.galrivio.workaround;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.google.common.base.Preconditions;

/**
 * A decoded image shared between BitmapCache, the media items holding it and the view showing it.
 * The pixels are recycled only when no holder is left, it is out of the cache and it is not
 * displayed. Each of release, setInCache(false) and setDisplayed(false) checks that again.
 */
public class CachedBitmap extends BitmapDrawable {
    private final String key;
    private int holders = 0;
    private boolean inCache = false;
    private boolean displayed = false;
    private int decodedWidth;
    private int decodedHeight;

    /**
     * @throws NullPointerException when the bitmap is null (it could not be decoded)
     */
    public CachedBitmap(String key, Resources resources, Bitmap bitmap) {
        super(resources, Preconditions.checkNotNull(bitmap));
        this.key = key;
    }

    /**
     * A holder starts using this bitmap
     */
    public synchronized void acquire() {
        holders++;
    }

    /**
     * A holder stops using this bitmap
     */
    public synchronized void release() {
        holders--;
        recycleIfUnused();
    }

    /**
     * Set whether BitmapCache holds this bitmap
     */
    public synchronized void setInCache(boolean inCache) {
        this.inCache = inCache;
        if (!inCache)
            recycleIfUnused();
    }

    /**
     * Set whether a view displays this bitmap
     */
    public synchronized void setDisplayed(boolean displayed) {
        this.displayed = displayed;
        if (!displayed)
            recycleIfUnused();
    }

    /**
     * Recycle the pixels when nothing uses them any more
     */
    public synchronized void recycleIfUnused() {
        if (holders <= 0 && !inCache && !displayed && hasBitmap()) {
            Log.d("XFA:CachedBitmap", "Recycling " + key);
            getBitmap().recycle();
        }
    }

    /**
     * @return true while the pixels can be drawn
     */
    public synchronized boolean hasBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }

    public void setDecodedSize(int width, int height) {
        this.decodedWidth = width;
        this.decodedHeight = height;
    }

    public int getDecodedWidth() {
        return decodedWidth;
    }

    public int getDecodedHeight() {
        return decodedHeight;
    }
}
