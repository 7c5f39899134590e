/*
 * Pairs a Bitmap with a path string in a mutable holder, and setters can replace either one after
 * construction.
 */
package app.data;

import android.graphics.Bitmap;

public class BitmapEntry {
    private Bitmap bitmap;
    private String path;

    public BitmapEntry(Bitmap bmp, String path) {
        this.bitmap = bmp;
        this.path = path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getPath() {
        return path;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
