/*
 * Loads images from a URL or a file into Bitmaps, scales them to a requested box, converts dp to
 * pixels, and loads images off the main thread into an ImageView. decodeScaledFile first reads
 * only the image bounds, then uses calculateInSampleSize to subsample while decoding, then calls
 * resizeBitmap to finish the scaling. In both load tasks, doInBackground stores the decoded image
 * in the shared field b, and onPostExecute sets it on the view. GalleryImageLoadTask replaces only
 * the fetch step and keeps the parent's display step.
 */
package com.dalrevel.elbenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtils {

    /**
     * Returns null if the connection or read fails, which is logged, or if the stream holds no
     * decodable image.
     */
    public static Bitmap getImageBitmap(String url) {
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            LogHelper.d("DEBUG - ElbeNix", "Error getting bitmap - " + StringUtils.getStackTrace(e));
        }
        return bm;
    }

    /**
     * The target's shape, not the source's, decides which side is kept. Example: a 400x300 source
     * with a 200x100 target gives ratioW 2, so height stays 100 and width becomes 133, then 134
     * after rounding up to even.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        int resizeWidth = -1;
        int resizeHeight = -1;

        // A zero or negative size returns the same bitmap object unscaled.
        if (width > 0 && height > 0) {

            final float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

            float ratioW = (float) width / (float) height;

            if (ratioW > 1) {
                resizeHeight = height;
                resizeWidth = (int) (resizeHeight * aspectRatio);
            } else {
                resizeWidth = width;
                resizeHeight = (int) (resizeWidth / aspectRatio);
            }

            /* round both dimensions up to even values */
            if (resizeWidth % 2 != 0) {
                resizeWidth = resizeWidth + 1;
            }

            if (resizeHeight % 2 != 0) {
                resizeHeight = resizeHeight + 1;
            }

            return Bitmap.createScaledBitmap(bitmap, resizeWidth, resizeHeight, true);

        } else {
            return bitmap;
        }
    }

    /** The same job as resizeBitmap, under the name the drawing and preview code use. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return resizeBitmap(bitmap, width, height);
    }

    /**
     * Needs options.outWidth and options.outHeight already filled by a bounds-only decode.
     * Example: a 4000x3000 image with a 1000x1000 request halves to 2000x1500. The loop goes 1 to
     * 2 while 1500 is at least 1000, then 2 to 4 while 1000 is at least 1000, then stops at 4
     * because 500 and 750 are below 1000. The decode comes out at 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int videoWidth = 1920;
        final int videoHeight = 1920;

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Each requested dimension is capped at 1920, so larger requests still subsample as if
        // 1920 was asked for.
        if (reqHeight > videoHeight) {
            reqHeight = videoHeight;
        }

        if (reqWidth > videoWidth) {
            reqWidth = videoWidth;
        }

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize until both halved dimensions fall below the requested size.
            while ((halfHeight / inSampleSize) >= reqHeight
                    || (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes. The first reads only the bounds into o.outWidth and o.outHeight. The
     * second decodes pixels subsampled by that result. Because subsampling only divides by powers
     * of two, a final resize trims anything still over the requested size. Returns null if the
     * file does not exist or holds no image.
     */
    public static Bitmap decodeScaledFile(File f, int requiredWidth, int requiredHeight) {
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The bounds pass uses up this stream, so the pixel pass opens a new one.
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            o.inSampleSize = calculateInSampleSize(o, requiredWidth, requiredHeight);
            // Without resetting this flag, the second decode would again return only bounds and no
            // pixels.
            o.inJustDecodeBounds = false;
            in = new FileInputStream(f);
            Bitmap b = BitmapFactory.decodeStream(in, null, o);
            in.close();

            if (b != null && (b.getWidth() > requiredWidth || b.getHeight() > requiredHeight)) {
                b = resizeBitmap(b, requiredWidth, requiredHeight);
            }

            return b;
        } catch (IOException e) {
        }

        return null;
    }

    public static int dpToPx(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds a non-negative value to the nearest pixel. Example:
        // density 2.625 and 10 dp gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) ((nDP * conversionScale) + 0.5f);

    }

    public static int toPixels(Context context, int nDP) {
        return dpToPx(context, nDP);
    }

    /**
     * The view is held only through a WeakReference, so a pending task does not keep it alive.
     * onPostExecute reads the field b, not its result argument, so subclasses must assign b.
     */
    public static class ProjectImageLoadTask extends AsyncTask<Object, Object, Object> {
        private final WeakReference<ImageView> iv;
        protected Bitmap b;

        public ProjectImageLoadTask(ImageView iv) {
            this.iv = new WeakReference<>(iv);
        }

        @Override
        protected Object doInBackground(Object... paths) {
            try {
                // paths[0] must be a String file path. If decoding fails, b stays null and the
                // view is left unchanged.
                b = BitmapFactory.decodeFile((String) paths[0]);
            } catch (Exception e) {
                LogHelper.d("BitmapUtils - ProjectImageLoadTask", StringUtils.getStackTrace(e));
            }

            return b;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (iv != null && b != null) {
                final ImageView imageView = iv.get();
                if (imageView != null) {
                    imageView.setImageBitmap(b);
                }
            }
        }
    }

    /**
     * Fetches over HTTP instead of from a file. Connection and stream are fields, so the finally
     * block can close them even when the decode throws.
     */
    public static class GalleryImageLoadTask extends ProjectImageLoadTask {
        private HttpURLConnection connection;
        private InputStream input;

        public GalleryImageLoadTask(ImageView iv) {
            super(iv);
        }

        @Override
        protected Object doInBackground(Object... paths) {
            try {

                URL url = new URL((String) paths[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();

                b = BitmapFactory.decodeStream(input);

                input.close();
            } catch (Exception e) {
                LogHelper.d("BitmapUtils - GalleryImageLoadTask", StringUtils.getStackTrace(e));

            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }

                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LogHelper.d("BitmapUtils - GalleryImageLoadTask", StringUtils.getStackTrace(e));
                }
            }

            return b;
        }
    }
}
