package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that keeps CachedBitmap drawables flagged by what it shows. The drawable it shows gets
 * setDisplayed(true), and the one it replaces gets setDisplayed(false).
 */
public class SelfRecyclingImageView extends ImageView {

    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    public SelfRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the drawable on detach passes the current image through
        // setDrawableDisplayed(false), so a view that is off the window leaves nothing flagged.
        this.setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Must be read before super replaces it, since afterwards getDrawable() returns the new
        // drawable.
        Drawable previousDrawable = this.getDrawable();
        super.setImageDrawable(drawable);
        setDrawableDisplayed(drawable, true);
        // The drawable set again is still shown
        if (previousDrawable != drawable)
            setDrawableDisplayed(previousDrawable, false);
    }

    @Override
    public void setImageResource(int resId) {
        Drawable previousDrawable = this.getDrawable();
        super.setImageResource(resId);
        setDrawableDisplayed(previousDrawable, false);
    }

    /**
     * Mark the passed drawable as displayed or not (or if its a LayerDrawable
     * all the drawables it contains)
     */
    private static void setDrawableDisplayed(Drawable drawable, boolean displayed) {
        // Null is expected: there may be no previous image, or the image may be cleared on detach.
        if (drawable == null) {
            return;
        }

        if (drawable instanceof CachedBitmap) {
            ((CachedBitmap) drawable).setDisplayed(displayed);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            int numberOfLayers = layerDrawable.getNumberOfLayers();
            // Recursion reaches CachedBitmaps inside nested LayerDrawables; any other drawable
            // type is left untouched.
            for (int i = 0; i < numberOfLayers; i++) {
                setDrawableDisplayed(layerDrawable.getDrawable(i), displayed);
            }
        }
    }
}
