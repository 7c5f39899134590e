package com.dalrevel.elbenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The canvas of DrawingPreviewFragment. The fragment replays the drawing with canvas, paint and
 * path into a white off-screen bitmap the size of this view, and refresh() shows it.
 */
public class MainDrawingPreview extends View {
    public Canvas canvas;
    public Paint paint;
    public Path path;
    public Bitmap bitmap;

    public MainDrawingPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        // Strokes look as MainDrawingView draws them.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * A new size gets a new white bitmap, and what was drawn so far is copied into it. canvas stays
     * null until the view has a size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = bitmap;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (old != null) canvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
    }

    public void refresh() {
        invalidate();
    }
}
