package uk.org.galrivio.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    private String path;

    public BitmapLoader(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Bitmap loadBitmap() throws IOException {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = new FileInputStream(new File(this.path));
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        return bitmap;
    }
}
