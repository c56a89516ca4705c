package uk.org.galrivio.workaround;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * VideoView that fills the size given by its layout params, ignoring the aspect of the video.
 */
public class StretchVideoView extends VideoView {

    public StretchVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Exact sizes are set by VideoMedia once the video is prepared
        if (params != null && params.width > 0 && params.height > 0) {
            width = params.width;
            height = params.height;
        }

        setMeasuredDimension(width, height);
    }
}
