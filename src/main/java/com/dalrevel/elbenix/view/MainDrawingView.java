package com.dalrevel.elbenix.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FileCopier;
import com.dalrevel.elbenix.util.FileUtils;
import com.dalrevel.elbenix.util.FontLoader;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.util.UiThreadRunner;
import com.dalrevel.elbenix.util.VideoAudioHelper;

import app.data.DrawCommand;
import app.data.ProjectItem;
import app.data.SceneData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * As a VideoAudioHelper.VideoProcessListener the view receives the helper's completion callbacks,
 * and those callbacks, not a loop, move an export from one stage to the next.
 */
public class MainDrawingView extends View implements VideoAudioHelper.VideoProcessListener {

    //drawing path
    private Path drawPath, framePath;
    //drawing and canvas paint
    private Paint strokePaint, bitmapPaint, framePaint;
    //drawing color
    private int color = Color.BLACK;
    //brush size
    private float brushSize;
    //indicate whether user is in erase mode
    private boolean erase = false;
    //canvas - holding pen, bitmap
    private Canvas bufferCanvas, frameCanvas;
    /**
     * bufferBitmap backs the on-screen scene and is recreated on each size change; frameBitmap is
     * the export's off-screen frame, created by the first frame task of an export; frameBackground
     * is a copy of frameBitmap taken right after a scene's background is painted, used as the
     * paint source for erased strokes during export.
     */
    private Bitmap bufferBitmap, frameBitmap, frameBackground;

    /**
     * Each touch-down takes a new group number and each recorded touch a new sequence number; redo
     * and loadProjectData also raise these counters.
     */
    private int currentGroupNo = 0;
    private int currentSeqNo = 0;
    /**
     * Scene numbers are 1-based: the background arrays are read at sceneNo - 1, so scene 1 uses
     * slot 0 and a sceneNo of 0 or below skips the background lookups.
     */
    private int currentSceneNo = 1;

    /**
     * A value of 2 makes onSizeChanged build a square width-by-width buffer; a value of 1 selects
     * the larger frame-size table in the export task.
     */
    private int projectDimension = 0;
    private int projectId;
    private String projectName;
    /**
     * frameGroupIndex counts segments rendered so far in the current export and names the next
     * segment's folder (frameGroupIndex + 1); frameDrawIndex is the index in drawData of the next
     * command to replay; videoTimeElapsed sums the export's estimated length in milliseconds;
     * lastDrawSceneNo is the scene whose background frameBitmap currently holds, -1 before the
     * first.
     */
    private int frameGroupIndex = 0;
    private int frameDrawIndex = 0;
    private int videoTimeElapsed = 0;
    private int lastDrawSceneNo = -1;
    /**
     * Per-scene background image paths, 99 slots indexed by sceneNo - 1, where an empty or null
     * path means no image. exportType is copied from generateBitmapsSegment's argument and
     * compared against literals in the time-cap and watermark checks.
     */
    private String exportType = "", backgroundImages[];
    /**
     * segmentPauseSecs is the still-frame length in seconds of the segment just rendered, 0 when
     * it has none; exportQuality picks the frame size in the export task.
     */
    private int exportQuality = 0, segmentPauseSecs = 0;
    private int[] backgroundColors;
    /**
     * numSegments counts encode jobs submitted (one per segment plus one for its pause part) and
     * numSegmentsComplete counts their completion callbacks; the difference is the number of
     * encodes in flight, used to throttle frame generation and to decide when the end segment can
     * be built.
     */
    private int numSegmentsComplete = 0, numSegments = 0;

    /**
     * True while a GenerateFramesTask is running; the segment callbacks start a new task only
     * while it is false, so two tasks never write frames at the same time through those paths.
     */
    private boolean generatingFrames = false;
    /**
     * Edge length in pixels of the square JPEG frames; doInBackground sets it again from
     * projectDimension and exportQuality on every run.
     */
    private int frameSize = 320;
    private boolean exportCancelled = false;

    private Toast toast;
    private AsyncTask generateFramesTask;
    private AssetManager assets;

    /**
     * drawData holds the recorded commands of all scenes in one list; undoneDrawData holds undone
     * commands, each group stored last command first so redo can take them back in their original
     * order.
     */
    private List<DrawCommand> drawData = new ArrayList<>();
    private List<DrawCommand> undoneDrawData = new ArrayList<>();
    private List<SceneData> sceneData = new ArrayList<>();
    private ProjectItem projData = new ProjectItem();
    private DrawingViewListener listener;

    /**
     * retryCount limits how often generateEndSegment reschedules itself through handler and
     * retryTask while encodes are still pending; generateBitmapsSegment resets the count and
     * rebuilds both objects for each export.
     */
    private int retryCount = 0;
    private Handler handler;
    private Runnable retryTask;


    /**
     * Callbacks to the hosting context, which the constructor casts to this interface; each method
     * marks the end of one export stage, except the status method, which passes a text for
     * display.
     */
    public interface DrawingViewListener {
        void onSizeChanged();
        void  onMainDrawingViewUpdateConversionStatus(String status) ;
        void onMainDrawingViewConcatVideoFinish() ;
        void onMainDrawingViewMergeAudioFilesFinish() ;
        void onMainDrawingViewCreateVideoFinish() ;
        void onMainDrawingViewCreateVideoSegmentFinish() ;
        void onMainDrawingViewMergeVideoAudioFinish() ;
        void onMainDrawingViewDecreaseAudioFinish() ;
        void onMainDrawingViewMergeVideoAudioFromLibraryFinish() ;

    }

    /**
     * Expects the Context to implement DrawingViewListener; if the cast throws, the exception is
     * logged and the rest of the setup (assets, background arrays, paints) is skipped, leaving
     * those fields null.
     */
    public MainDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            listener = (DrawingViewListener) getContext();
            assets = context.getResources().getAssets();
            projectId = -1;
            projectName = "";
            backgroundImages = new String[99];
            backgroundColors = new int[99];
            // Every scene starts with a white background color and no background image.
            for (int backgroundColorInd = 0; backgroundColorInd < backgroundColors.length; backgroundColorInd++)
                backgroundColors[backgroundColorInd] = Color.WHITE;
            setupDrawing();
        }
        catch (final Exception ex)
        {
            ErrorLogger.logError("MainDrawingView - ctr", ex, true, true, true);
        }
    }

    /**
     * Configures the live stroke paint with round joins and caps, a default width of 20 and the
     * current color; bitmapPaint, with dithering, is used only to copy the buffer onto the screen
     * in onDraw.
     */
    private void setupDrawing() {
        try {
            //get drawing area setup for interaction
            brushSize = 20;

            drawPath = new Path();
            strokePaint = new Paint();
            strokePaint.setColor(color);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(brushSize);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
            setDrawingCacheEnabled(true);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - setupDrawing", ex, true, true, true);
        }
    }

    /**
     * Replaces the buffer with a blank bitmap of the new size; earlier content is not copied.
     * Example: a 1080 by 1920 view with projectDimension 2 gets a 1080 by 1080 buffer. The
     * listener is told only after bufferCanvas exists, so anything it triggers can draw into the
     * new buffer.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            //view assigned size - create bitmap and canvas, view for drawing
            if (projectDimension == 2)
                bufferBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            else
                bufferBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            //canvas for buffer drawing
            bufferCanvas = new Canvas(bufferBitmap);

            if (listener != null) listener.onSizeChanged();
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - onSizeChanged", ex, true, true, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw view canvas and path/paint
        try {
            // The committed buffer is drawn first and the stroke still in progress (drawPath) on
            // top; drawPath only holds points between a touch-down and its touch-up.
            canvas.drawBitmap(bufferBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(drawPath, strokePaint);
        } catch (final Exception ex) {
            ErrorLogger.log("MainDrawingView - onDraw", StringUtils.getStackTrace(ex));
        }
    }

    /**
     * Records each touch as a DrawCommand in currentSceneNo: type 1 on down (a new group), 2 on
     * move, 3 on up. Each command gets the next seqNo and the current color and brush size, the
     * size negated while erase is on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //detect touches and replicate on screen
        try {
            float touchX = event.getX();
            float touchY = event.getY();
            DrawCommand drawCommand;

            // Touches whose Y lies beyond the layout-params height are ignored yet still consumed,
            // since the method returns true at the end.
            if (touchY <= getLayoutParams().height) {
                // The limit counts commands of all scenes in drawData, not only the current scene;
                // once it is reached, each touch event shows the toast and records nothing.
                if (drawData.size() < 1000000) {
                    //actual animation line draw based on motion
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A touch-down opens a new group, so every command of one finger
                            // stroke from down to up shares a group number; undo and redo act on
                            // whole groups.
                            currentGroupNo++;
                            currentSeqNo++;

                            // Erase mode is stored by negating the size, e.g. brush 20 in erase
                            // mode records -20; redrawScene and the export read the sign to decide
                            // whether to erase.
                            drawCommand = new DrawCommand(projectId,
                                    (byte) 1, touchX, touchY,
                                    color, erase ? -brushSize : brushSize, currentSceneNo, currentGroupNo, currentSeqNo, 0);

                            drawData.add(drawCommand);

                            // The live paint width is always the positive brushSize; erasing on
                            // screen comes from the CLEAR transfer mode that setErase puts on
                            // strokePaint.
                            strokePaint.setStrokeWidth(brushSize);
                            strokePaint.setColor(color);

                            // moveTo and lineTo at the same point let a single tap draw a round
                            // dot through the round cap.
                            drawPath.moveTo(touchX, touchY);
                            drawPath.lineTo(touchX, touchY);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            currentSeqNo++;

                            drawCommand = new DrawCommand(projectId,
                                    (byte) 2, touchX, touchY,
                                    color, erase ? -brushSize : brushSize, currentSceneNo, currentGroupNo, currentSeqNo, 0);

                            drawData.add(drawCommand);
                            drawPath.lineTo(touchX, touchY);
                            break;

                        case MotionEvent.ACTION_UP:
                            currentSeqNo++;

                            drawCommand = new DrawCommand(projectId,
                                    (byte) 3, touchX, touchY,
                                    color, erase ? -brushSize : brushSize, currentSceneNo, currentGroupNo, currentSeqNo, 0);

                            drawData.add(drawCommand);
                            drawPath.lineTo(touchX, touchY);
                            // On touch-up the finished path is committed to the buffer and
                            // cleared, so onDraw stops overlaying it; a stroke is not written into
                            // the buffer before this.
                            bufferCanvas.drawPath(drawPath, strokePaint);
                            drawPath.reset();
                            break;

                        default:
                            // Other actions, such as cancel or extra pointers, record nothing,
                            // skip the invalidate and report the event as not handled.
                            return false;
                    }

                    //redraw
                    invalidate();
                } else {
                    // The previous toast is cancelled so repeated touches replace the message
                    // instead of queuing a new one each time.
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(getContext(), "You have exceeded the maximum number of scene drawing actions! Undo some actions", Toast.LENGTH_SHORT);

                    toast.show();
                }
            }
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - onTouchEvent", ex, true, true, true);
        }
        return true;
    }

    /**
     * Lets callers on any thread schedule a redraw; it needs the view's Context to be an Activity,
     * or the cast throws.
     */
    public void invalidateOnUiThread() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Sets the flag every export step checks before doing work, then stops running processes and
     * clears the work folders (the frames task's onCancelled does that only while it runs).
     */
    public void cancelExport() {
        try {
            exportCancelled = true;

            VideoAudioHelper.killRunningProcesses(getContext());
            // The frames folder is removed entirely, while the segment folder is only emptied, so
            // the folder that segments.txt is written into still exists for the next export.
            FileUtils.deleteRecursively(new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images"));
            FileUtils.cleanDirectory(new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment"));
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - cancelExport", ex, true, true, true);
        }
    }

    /**
     * Paints an image file into the buffer, scaled into the box at (x, y) of width by height and
     * rotated by degrees around the box center; for example x 100 and width 200 give a pivot x of
     * 200. Nothing is recorded in drawData, so the image disappears at the next redrawScene unless
     * a matching action-5 command is also added with addDrawCommand. Returns false when decoding
     * or drawing throws.
     */
    public boolean drawImage(Context context, String imagePath, int x, int y, float degrees, int width, int height) {
        boolean imageDrawn = true;
        Bitmap imageBitmap;

        try {
            imageBitmap = BitmapFactory.decodeFile(imagePath);
            // The canvas is rotated, drawn on and rotated back by the opposite angle; that
            // back-rotation returns the matrix to its earlier state, while save only pushes copies
            // of the current state.
            bufferCanvas.rotate(degrees, x + width / 2, y + height / 2);
            bufferCanvas.drawBitmap(imageBitmap, null, new Rect(x, y, x + width, y + height), null);
            bufferCanvas.save();
            bufferCanvas.rotate(-degrees, x + width / 2, y + height / 2);
            bufferCanvas.save();
            invalidateOnUiThread();
        } catch (Exception ex) {
            // Any error in this recovery is ignored so the warning, the log entry and the false
            // result still happen.
            try {
                bufferCanvas.restore();
                bufferCanvas.save();
            } catch (final Exception ex2){}

            ErrorLogger.warn("Image could not be drawn. Possibly too large");
            ErrorLogger.logError("MainDrawingView - drawImage", ex, true, true, true);

            imageDrawn = false;
        }

        return imageDrawn;
    }

    /**
     * Draws text into the buffer. The text is measured within boxWidth, centered vertically in
     * boxHeight and horizontally in the box, and rotated by degrees around the box center. Returns
     * true only when the bitmap was drawn.
     */
    public boolean drawText(Context context, DMSApplication app, String drawnText, int screenX, int screenY, float textSize, float degrees, int boxWidth, int boxHeight, int textColor, String fontPath) {
        boolean textDrawn = false;

        try {
            Typeface typeface;

            // An empty font path uses the platform sans-serif face; otherwise FontLoader loads the
            // font through the view's AssetManager.
            if (StringUtils.isEmpty(fontPath)) {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            } else {
                typeface = FontLoader.load(fontPath, assets);
            }

            // This first TextView exists only to measure: its width is capped at boxWidth so long
            // text wraps, and its height is unconstrained so getMeasuredHeight reports the full
            // wrapped height.
            TextView textView = new TextView(context);
            textView.setTypeface(typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setText(drawnText);

            textView.measure(View.MeasureSpec.makeMeasureSpec(boxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int textHeight = textView.getMeasuredHeight();
            int verticalOffset = 0;

            // Example: boxHeight 100 with a measured height of 60 gives an offset of 20. Taller
            // text gets offset 0 and runs past the box bottom.
            if (boxHeight > textHeight) {
                verticalOffset = (boxHeight - textHeight) / 2;
            }

            // A fresh TextView gets the same font, size and text plus the color, is laid out
            // inside the box at the measured height and is cached as a bitmap for drawing.
            textView = new TextView(context);
            textView.setDrawingCacheEnabled(true);
            textView.setTextColor(textColor);
            textView.setTypeface(typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setText(drawnText);
            textView.layout(screenX, screenY + verticalOffset, screenX + boxWidth, screenY + verticalOffset + textHeight);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);

            try {
                // The pivot is the center of the laid-out text; e.g. screenX 50, boxWidth 300,
                // screenY 100, offset 20 and text height 60 give a pivot of (200, 150).
                bufferCanvas.rotate(degrees, screenX + boxWidth / 2, screenY + verticalOffset + textHeight / 2);
                // The text view's drawing cache is copied onto the buffer at the text's top-left
                // corner, the same place the layout call put it.
                bufferCanvas.drawBitmap(textView.getDrawingCache(), screenX, screenY + verticalOffset, textView.getPaint());
                textView.setDrawingCacheEnabled(false);
                bufferCanvas.save();
                bufferCanvas.rotate(-degrees, screenX + boxWidth / 2, screenY + verticalOffset + textHeight / 2);
                bufferCanvas.save();
                textDrawn = true;
            } catch (Exception ex) {
                try {
                    bufferCanvas.restore();
                    bufferCanvas.save();
                } catch (final Exception ex2){}
                ErrorLogger.showMessage("Text could not be drawn. Possibly too large");
                ErrorLogger.logError("MainDrawingView - drawText - drawCanvas.drawBitmap", ex, true, true, true);
            }

            // The view is invalidated whether or not the inner draw succeeded.
            invalidateOnUiThread();
        } catch (Exception ex) {
            // When the setup before drawing throws, textDrawn stays false; the message and log
            // happen here, and a failure while reporting is logged separately.
            try {

                ErrorLogger.showMessage("Text could not be drawn. Possibly too large");

                ErrorLogger.logError("MainDrawingView - drawText - drawCanvas.drawBitmap", ex, true, true, true);
            } catch (Exception ex2) {
                textDrawn = false;
                ErrorLogger.logError("MainDrawingView - drawText", ex2, true, true, true);
            }
        }

        return textDrawn;
    }

    /**
     * Starts an export: resets counters and the retry timer, clears old frame images and segment
     * files, sorts drawData and launches the first frames task. It returns true only if the task
     * was started.
     * Without a Looper on the calling thread, new Handler() throws and this returns false.
     */
    public boolean generateBitmapsSegment(String passedExportType, int passedExportQuality) {

        boolean conversionStarted = false;

        // Cleared before anything else so a cancel from an earlier export does not stop this one.
        exportCancelled = false;

        try {
            // Marks frame generation as running from the start of the export; onPostExecute and
            // onCancelled clear it.
            generatingFrames = true;

            // Both counters start at zero, so their difference counts only this export's pending
            // encodes.
            numSegments = 0;
            numSegmentsComplete = 0;

            retryCount = 0;
            // A retry still pending from an earlier export is removed before the handler is
            // replaced, so it cannot call generateEndSegment during this one.
            if (handler != null) {
                try {
                    handler.removeCallbacks(retryTask);
                } catch (final Exception ex) {
                }
                handler = null;
            }
            // The handler is bound to the calling thread's Looper, so the end-segment retries
            // later run on that thread.
            handler = new Handler();
            retryTask = new Runnable() {
                @Override
                public void run() {

                    generateEndSegment();

                }

            };

            try {
                // Old frame images are removed and the folder recreated only if it already
                // existed; a missing folder is created further down.
                File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images");
                if (curDir.exists()) {
                    FileUtils.deleteRecursively(curDir);
                    curDir.mkdirs();
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - generateBitmapsSegment - IMAGES_DIR", ex, true, true, true);
            }

            exportType = passedExportType;
            exportQuality = passedExportQuality;
            // Nulling the frame objects and zeroing frameGroupIndex makes the first frames task
            // build a new path, paint and frame bitmap; lastDrawSceneNo -1 makes the first command
            // paint its scene's background.
            framePath = null;
            framePaint = null;
            frameCanvas = null;
            frameBitmap = null;
            frameGroupIndex = 0;
            frameDrawIndex = 0;
            videoTimeElapsed = 0;
            segmentPauseSecs = 0;
            lastDrawSceneNo = -1;

            // Sorts the shared list in place by DrawCommand's natural order; frame replay then
            // walks it by index through frameDrawIndex, and later redraws and undo also see the
            // sorted order since they read the same list.
            Collections.sort(drawData);

            boolean created = false;

            File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images");

            if (curDir.exists()) {
                created = true;
            } else {
                created = curDir.mkdirs();
            }

            // The segment folder is cleaned of old segments or created; if cleaning throws,
            // created keeps its true value and the export still starts.
            if (created) {
                try {
                    File segmentDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment");

                    if (segmentDir.exists()) {
                        created = true;
                        FileUtils.cleanDirectory(segmentDir);
                    } else {
                        created = segmentDir.mkdirs();
                    }
                } catch (final IOException ex) {
                    ErrorLogger.logError("MainDrawingView - generateBitmapsSegment - Remove segment files", ex, true, true, true);
                }
            }

            if (created) {
                conversionStarted = true;
                // The first task runs on the shared thread pool; later tasks are started from
                // convertToVideoSegment and the segment callbacks.
                generateFramesTask = new GenerateFramesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - generateBitmapsSegment", ex, true, true, true);
        }

        return conversionStarted;
    }

    /**
     * Runs from onPostExecute with the segment just rendered. It appends the segment's entries to
     * segments.txt, queues its encode and, with a pause, a second encode for the pause part, then
     * may start the next frames task. Example: segment 3 with a 2-second pause lists
     * segment_3.mp4, segment_3_1.mp4 and segment_3_2.mp4 and raises numSegments by 2.
     */
    private void convertToVideoSegment(final boolean isLastIteration, final int pauseSegCnt, final int segmentNo) {

        if (!exportCancelled) {
            try {
                ErrorLogger.log("convertToVideoSegment - enter", new Date().toString());

                updateStatusLabel("Processing");

                // Counted before the encode is queued, so generateEndSegment cannot see all
                // encodes complete while this one is still pending.
                numSegments++;

                addVideoSegmentToConcatFile(segmentNo);

                // The pause counts as one encode however many seconds it lasts;
                // onPauseSegmentCreated copies the first part to make the others.
                if (pauseSegCnt > 0) {
                    numSegments++;

                    addVideoSegmentPartToConcatFile(segmentNo, 1);

                    if (pauseSegCnt > 1) {
                        // List entries for parts 2 to pauseSegCnt are written now, directly after
                        // the first part's entry; their files are copied in by
                        // onPauseSegmentCreated.
                        for (int iterationNo = 2; iterationNo <= pauseSegCnt; iterationNo++) {
                            addVideoSegmentPartToConcatFile(segmentNo, iterationNo);
                        }
                    }
                }

                // Encodes are posted to the current thread's Looper instead of run inline, so this
                // method finishes first. With a pause the main segment is never flagged last; the
                // pause encode carries the flag, so only its callback starts the end segment.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        VideoAudioHelper.createVideoSegment(getContext(), MainDrawingView.this, projectId, segmentNo, (pauseSegCnt > 0 ? false : isLastIteration), projData.playbackSpeed, pauseSegCnt);
                    }
                });

                if (pauseSegCnt > 0) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            VideoAudioHelper.createVideoPauseSegment(getContext(), MainDrawingView.this, projectId, segmentNo, isLastIteration, projData.playbackSpeed, pauseSegCnt);
                        }
                    });
                }

                ErrorLogger.log("convertToVideoSegment - check", new Date().toString());
                ErrorLogger.log("convertToVideoSegment - generatingFrames", Boolean.toString(generatingFrames));
                ErrorLogger.log("convertToVideoSegment - numSegments", "" + numSegments);
                ErrorLogger.log("convertToVideoSegment - numSegmentsComplete", "" + numSegmentsComplete);
                ErrorLogger.log("convertToVideoSegment - curGenerateFrameInd", "" + frameDrawIndex);
                ErrorLogger.log("convertToVideoSegment - lstDrawData.size()", "" + drawData.size());
                ErrorLogger.log("convertToVideoSegment - curExportType", "" + exportType);
                ErrorLogger.log("convertToVideoSegment - curVideoTimeElapsed", "" + videoTimeElapsed);


                // A new frames task starts only if none is running, fewer than four encodes are
                // pending, commands remain and the same time-cap check as the frame loop allows
                // it; otherwise a later segment callback makes the same check.
                if (!generatingFrames) {
                    if (numSegments - numSegmentsComplete < 4) {
                        if (frameDrawIndex < drawData.size()) {
                            if (exportType != "export_free" || videoTimeElapsed <= 10000000) {
                                ErrorLogger.log("convertToVideoSegment - mGenerateFramesSegmentAsync", "mGenerateFramesSegmentAsync");
                                generateFramesTask = new GenerateFramesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - convertToVideoSegment", ex, true, true, true);
            }
        }

    }

    /**
     * Returns the most recently started frames task, or null before any export.
     */
    public AsyncTask getGenerateFramesAsyncTask() {
        return generateFramesTask;
    }

    public List<SceneData> getSceneData() {
        return sceneData;
    }

    public void setSceneData(List<SceneData> sceneData) {
        this.sceneData = sceneData;
    }

    public List<DrawCommand> getDrawData() {
        return drawData;
    }

    /**
     * The list itself is stored, so touches, undo and the export sort change the caller's list.
     */
    public void setDrawData(List<DrawCommand> drawData) {
        this.drawData = drawData;
    }

    public ProjectItem getProjData() {
        return projData;
    }

    public void setProjData(ProjectItem projData) {
        this.projData = projData;
    }

    /**
     * Moves the last-drawn group of the given scene from drawData to undoneDrawData and redraws
     * that scene; commands of other scenes are skipped and left in place.
     */
    public void undoLastDrawingGroup(int sceneNoPassed) {
        try {
            boolean itemsRemoved = false;

            // drop the oldest undone groups while the undo history is full
            for (int undoneCount = undoneDrawData.size(); undoneCount >= 1000000; undoneCount = undoneDrawData.size()) {
                int oldestGroupNo = undoneDrawData.get(0).groupNo;

                while (undoneDrawData.size() > 0) {
                    if (undoneDrawData.get(0).groupNo == oldestGroupNo)
                        undoneDrawData.remove(0);
                    else
                        break;
                }
            }

            int dataCount = drawData.size();
            int undoGroupNo = -1;

            // Walking backward, the first command of the scene found fixes the group to undo, and
            // the walk stops at the first command of that scene with another group. Example: scene
            // 1 holding groups [4, 4, 5, 5, 5] moves the three group-5 commands, appended to
            // undoneDrawData last first.
            for (int projInd = dataCount - 1; projInd >= 0; projInd--) {
                if (drawData.get(projInd).sceneNo == sceneNoPassed) {
                    if (undoGroupNo == -1) {
                        itemsRemoved = true;
                        undoGroupNo = drawData.get(projInd).groupNo;
                    }

                    if (undoGroupNo == drawData.get(projInd).groupNo) {
                        undoneDrawData.add(drawData.get(projInd));

                        // Removing while counting down keeps the indices still to be visited
                        // valid.
                        drawData.remove(projInd);
                    } else {
                        break;
                    }
                }
            }

            // Nothing is redrawn when the scene had no commands.
            if (itemsRemoved) {
                redrawScene(sceneNoPassed);
            }
        } catch (Exception ex) {
            ErrorLogger.logError("MainDrawingView - undoLastDrawingGroup", ex, true, true, true);
        }
    }

    /**
     * Reverses undo for one scene: taking from the end of undoneDrawData, where undo put a group's
     * first command last, it appends that group's commands back to drawData in their original
     * order and redraws the scene.
     */
    public void redoLastDrawingGroup(int sceneNoPassed) {
        try {
            boolean itemsRemoved = false;
            int redoGroupNo = -1;

            for (int projInd = undoneDrawData.size() - 1; projInd >= 0; projInd--) {
                if (undoneDrawData.get(projInd).sceneNo == sceneNoPassed) {
                    if (redoGroupNo == -1) {
                        itemsRemoved = true;
                        redoGroupNo = undoneDrawData.get(projInd).groupNo;
                    }

                    if (redoGroupNo == undoneDrawData.get(projInd).groupNo) {
                        // Each restored command gets a fresh sequence number above all others;
                        // e.g. with currentSeqNo 40 a three-command group becomes 41, 42 and 43.
                        undoneDrawData.get(projInd).seqNo = currentSeqNo + 1;

                        drawData.add(undoneDrawData.get(projInd));
                        currentSeqNo++;

                        undoneDrawData.remove(projInd);
                    } else {
                        break;
                    }
                }
            }

            if (itemsRemoved) {
                redrawScene(sceneNoPassed);
            }
        } catch (Exception ex) {
            ErrorLogger.logError("MainDrawingView - redoLastDrawingGroup",ex, true, true, true);
        }
    }

    /**
     * Replaces the view's project with the passed lists, used directly rather than copied, and
     * redraws the given scene.
     */
    public void loadProjectData(final int projIdPassed, final String projNamePassed, final List<DrawCommand> drawDataPassed, int scNoPassed, List<SceneData> projSceneDataPassed, ProjectItem projectItem) {
        try {

            // Clears the lists and buffer still held from the previous project before the new
            // references replace them.
            resetDrawing();
            projectId = projIdPassed;
            projectName = projNamePassed;

            drawData = drawDataPassed;
            sceneData = projSceneDataPassed;
            projData = projectItem;

            if (projectItem != null) {
                // Only the stored dimension changes here; the buffer keeps its shape until the
                // next onSizeChanged.
                projectDimension = projectItem.dimension;
            }

            // The counters only rise, so they end at the larger of their earlier value and the
            // highest loaded group and sequence numbers, and new touches get numbers above every
            // loaded command.
            for (DrawCommand drawCommand : drawDataPassed) {
                if (drawCommand.groupNo > currentGroupNo)
                    currentGroupNo = drawCommand.groupNo;

                if (drawCommand.seqNo > currentSeqNo)
                    currentSeqNo = drawCommand.seqNo;
            }

            redrawScene(scNoPassed);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - loadProject", ex, true, true, true);
        }
    }

    /**
     * Deletes every command of one scene, undone ones included, so that scene has nothing left to
     * redo, and clears the whole buffer to transparent.
     */
    public void resetScene(int sceneNoPassed) {
        try {
            if (drawData != null) {
                // Both loops run backward so removals do not shift entries still to be checked.
                for (int curSceneInd = drawData.size() - 1; 0 <= curSceneInd; curSceneInd--) {
                    if (drawData.get(curSceneInd).sceneNo == sceneNoPassed) {
                        drawData.remove(curSceneInd);
                    }
                }
            }

            if (undoneDrawData != null) {
                for (int curSceneInd = undoneDrawData.size() - 1; 0 <= curSceneInd; curSceneInd--) {
                    if (undoneDrawData.get(curSceneInd).sceneNo == sceneNoPassed) {
                        undoneDrawData.remove(curSceneInd);
                    }
                }
            }

            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidateOnUiThread();
        } catch (Exception ex) {

            ErrorLogger.logError("MainDrawingView - resetScene", ex, true, true, true);
        }
    }

    /**
     * Empties both lists for all scenes and clears the buffer; the counters, backgrounds and scene
     * data are kept.
     */
    public void resetDrawing() {
        try {
            drawData.clear();
            undoneDrawData.clear();
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidateOnUiThread();
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - resetDrawing", ex, true, true, true);
        }
    }

    /**
     * Scene 0 or below gives null; a scene number above 99 makes the array index throw, which is
     * logged and also gives null.
     */
    public Drawable getSceneBackgroundDrawable(int sceneNoPassed) {
        Drawable drawable = null;
        try {
            if (sceneNoPassed > 0) {
                String imagePath = backgroundImages[sceneNoPassed - 1];

                if (!StringUtils.isEmpty(imagePath)) {
                    drawable = Drawable.createFromPath(imagePath);
                }
            }
        }
        catch (final Exception ex) {
            drawable = null;

            ErrorLogger.logError("MainDrawingView - getBackground", ex, true, true, true);
        }

        return drawable;
    }

    /**
     * Scene 0 or below is ignored without a log; an index past the array is logged and the path is
     * dropped.
     */
    public void setSceneBackgroundImage(int sceneNoPassed, String backgroundPath) {
        if (sceneNoPassed > 0) {
            try {
                backgroundImages[sceneNoPassed - 1] = backgroundPath;
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - setBackground", ex, true, true, true);
            }
        }
    }


    /**
     * Falls back to white for scene 0 or below and when the index is past the array.
     */
    public int getSceneBackgroundColor(int sceneNoPassed) {
        int backgroundColor = Color.WHITE;

        if (sceneNoPassed > 0) {
            try {
                backgroundColor = backgroundColors[sceneNoPassed - 1];
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - getBackgroundColor", ex, true, true, true);
            }
        }

        return backgroundColor;
    }

    public void setSceneBackgroundColor(int sceneNoPassed, int backgroundColor) {
        if (sceneNoPassed > 0) {
            try {
                backgroundColors[sceneNoPassed - 1] = backgroundColor;
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - setBackgroundColor", ex, true, true, true);
            }
        }
    }

    /**
     * Returns the live arrays, not copies; the export task reads the colors array obtained this
     * way.
     */
    public int[] getBackgroundColors() {
        return backgroundColors;
    }

    public String[] getBackgroundImages() {
        return backgroundImages;
    }

    /**
     * Clears the buffer and replays, in list order, every command of one scene: strokes (actions 1
     * to 3), text (4) and images (5). An exception in any command stops the replay and skips the
     * invalidate, leaving a partly drawn scene.
     */
    public void redrawScene(int sceneNoPassed) {
        try {
            bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int drawDataInd = 0; drawDataInd < drawData.size(); drawDataInd++) {
                DrawCommand drawCommand = drawData.get(drawDataInd);

                if (drawCommand.sceneNo == sceneNoPassed) {
                    switch (drawCommand.drawAction) {
                        case 1:
                            // Only type 1 sets the width, so moves and ups use the width of their
                            // group's start command. A negative width marks an erased stroke.
                            strokePaint.setStrokeWidth(Math.abs(drawCommand.brushSize));
                            // The CLEAR mode makes an erased stroke wipe buffer pixels to
                            // transparent; for normal strokes the mode is removed again.
                            strokePaint.setXfermode(drawCommand.brushSize < 0 ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                            strokePaint.setColor(drawCommand.paintColor);
                            drawPath.moveTo(drawCommand.x, drawCommand.y);
                            drawPath.lineTo(drawCommand.x, drawCommand.y);
                            break;
                        // Each move draws the segment from the previous point and restarts the
                        // path there, so a replayed stroke is painted piece by piece rather than
                        // as one path.
                        case 2:
                            strokePaint.setColor(drawCommand.paintColor);
                            drawPath.lineTo(drawCommand.x, drawCommand.y);
                            bufferCanvas.drawPath(drawPath, strokePaint);
                            drawPath.reset();
                            drawPath.moveTo(drawCommand.x, drawCommand.y);
                            break;
                        case 3:
                            strokePaint.setColor(drawCommand.paintColor);
                            drawPath.lineTo(drawCommand.x, drawCommand.y);
                            bufferCanvas.drawPath(drawPath, strokePaint);
                            drawPath.reset();
                            break;
                        case 4:
                            // Same text layout as drawText, with the command's width and height as
                            // the box and its rotation as the angle.
                            Typeface typeface;

                            if (StringUtils.isEmpty(drawCommand.fontPath))
                                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                            else
                                typeface = FontLoader.load(drawCommand.fontPath, assets);

                            TextView textView = new TextView(getContext());
                            textView.setTypeface(typeface);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawCommand.fontSize);
                            textView.setText(drawCommand.text);

                            textView.measure(View.MeasureSpec.makeMeasureSpec(drawCommand.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            int textHeight = textView.getMeasuredHeight();
                            int verticalOffset = 0;

                            if (drawCommand.height > textHeight) {
                                verticalOffset = (drawCommand.height - textHeight) / 2;
                            }

                            textView = new TextView(getContext());
                            textView.setDrawingCacheEnabled(true);
                            textView.setTextColor(drawCommand.paintColor);
                            textView.setTypeface(typeface);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, drawCommand.fontSize);
                            textView.setText(drawCommand.text);
                            textView.layout((int) drawCommand.x, (int) drawCommand.y + verticalOffset, (int) drawCommand.x + drawCommand.width, (int) drawCommand.y + verticalOffset + textHeight);
                            textView.setGravity(Gravity.CENTER_HORIZONTAL);

                            bufferCanvas.rotate(drawCommand.rotation, drawCommand.x + drawCommand.width / 2, drawCommand.y + verticalOffset + textHeight / 2);
                            bufferCanvas.drawBitmap(textView.getDrawingCache(), drawCommand.x, drawCommand.y + verticalOffset, textView.getPaint());
                            textView.setDrawingCacheEnabled(false);
                            bufferCanvas.save();
                            bufferCanvas.rotate(-drawCommand.rotation, drawCommand.x + drawCommand.width / 2, drawCommand.y + verticalOffset + textHeight / 2);
                            bufferCanvas.save();
                            break;
                        case 5:
                            // Images are decoded again from their file on every redraw, so a moved
                            // or deleted file makes this command throw and ends the replay.
                            Bitmap imageBitmap = BitmapFactory.decodeFile(drawCommand.imagePath);
                            bufferCanvas.rotate(drawCommand.rotation, drawCommand.x + drawCommand.width / 2, drawCommand.y + drawCommand.height / 2);
                            bufferCanvas.drawBitmap(imageBitmap, null, new Rect((int) drawCommand.x, (int) drawCommand.y, (int) drawCommand.x + drawCommand.width, (int) drawCommand.y + drawCommand.height), null);
                            bufferCanvas.save();
                            bufferCanvas.rotate(-drawCommand.rotation, drawCommand.x + drawCommand.width / 2, drawCommand.y + drawCommand.height / 2);
                            bufferCanvas.save();
                            break;
                    }

                }
            }

            // the next live stroke draws or erases as the current mode says
            setErase(erase);
            invalidateOnUiThread();
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - redrawScene", ex, true, true, true);
        }
    }

    public int getProjectID() {
        return projectId;
    }

    /**
     * Erasing on screen uses CLEAR, which makes buffer pixels transparent so whatever lies behind
     * the view shows through; the sign of the recorded brush size carries the mode into replays.
     */
    public void setErase(boolean isErase) {
        try {
            //set erase true or false
            erase = isErase;
            if (erase) strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            else strokePaint.setXfermode(null);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - setErase", ex, true, true, true);
        }
    }

    /**
     * Changes the live stroke width and the size stored with later commands; commands already
     * recorded keep their sizes.
     */
    public void setBrushSize(float newSize) {
        try {
            brushSize = newSize;
            strokePaint.setStrokeWidth(brushSize);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - setBrushSize", ex, true, true, true);
        }
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or color names and throws on anything else;
     * the throw is logged and the color stays unchanged.
     */
    public void setColor(String newColor) {
        try {
            //set color
            invalidate();
            color = Color.parseColor(newColor);
            strokePaint.setColor(color);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - setColor String", ex, true, true, true);
        }
    }

    public void setColor(int newColor) {
        try {
            //set color
            invalidate();
            color = newColor;
            strokePaint.setColor(color);
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - setColor int", ex, true, true, true);
        }
    }

    public float getBrushSize() {
        return brushSize;
    }

    public int getColor() {
        return color;
    }

    /**
     * Touches record this scene number; changing it does not redraw the buffer.
     */
    public void setCurrentSceneNo(int curSceneNoPassed) {
        currentSceneNo = curSceneNoPassed;
    }

    public int getCurrentSceneNo() {
        return currentSceneNo;
    }

    /**
     * Appends without changing the counters or the buffer, so the command appears only at the next
     * redrawScene of its scene.
     */
    public void addDrawCommand(DrawCommand drawCommand) {
        drawData.add(drawCommand);
    }

    public int getCurrentGroupNo() {
        return currentGroupNo;
    }

    /**
     * Setting a counter lower than numbers already in drawData lets new commands reuse those
     * numbers.
     */
    public void setCurrentGroupNo(int currentGroupNo) {
        this.currentGroupNo = currentGroupNo;
    }

    public int getCurrentSeqNo() {
        return currentSeqNo;
    }

    public void setCurrentSeqNo(int currentSeqNo) {
        this.currentSeqNo = currentSeqNo;
    }

    /**
     * Reads the dimension from projData, not the field written by setProjectDimension, and returns
     * 0 without a project.
     */
    public int getProjectDimension() {
        if (projData != null)
            return projData.dimension;
        else
            return 0;
    }

    /**
     * Affects the buffer built at the next size change and the export's frame-size table.
     */
    public void setProjectDimension(int projDimension) {
        this.projectDimension = projDimension;
    }


    public String getProjectName() {
        return projectName;
    }


    /**
     * Forwards a helper message to the listener as the end of the audio-file merge.
     */
    @Override
    public void  onMessage(String message)
    {
        if (listener != null) listener.onMainDrawingViewMergeAudioFilesFinish();
    }

    /**
     * Appends one line, file '<movies dir>/<projectId>/.video_segment/segment_N.mp4', to
     * segments.txt; lines stay in call order, which follows the order segments were rendered, with
     * pause parts right after their segment.
     */
    public void addVideoSegmentToConcatFile(final int segmentNo) {
        if (!exportCancelled) {
            try {
                BufferedWriter bw = null;

                File logFile = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segments.txt");

                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException ex) {
                        ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile - logFile.createNewFile", ex, true, true, true);
                    }
                }
                try {
                    // The writer opens the file in append mode, so each call adds a line; the list
                    // is only emptied when the segment folder is cleaned.
                    bw = new BufferedWriter(new FileWriter(logFile, true));
                    bw.append("file '" + Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segment_" + segmentNo + ".mp4" + "'");
                    bw.newLine();
                    bw.close();
                } catch (IOException ex) {
                    ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile - segment list", ex, true, true, true);
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile", ex, true, true, true);
            }

        }

    }

    /**
     * Lists the end segment, created_with_N.mp4; generateEndSegment calls it with 1 once every
     * submitted encode has finished, so this entry follows all segment entries.
     */
    public void addVideoEndSegmentToConcatFile(final int segmentNo) {
        if (!exportCancelled) {
            try {
                BufferedWriter bw = null;

                File logFile = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segments.txt");

                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException ex) {
                        ErrorLogger.logError("MainDrawingView - addVideoEndSegmentToConcatFile - logFile.createNewFile", ex, true, true, true);
                    }
                }
                try {
                    bw = new BufferedWriter(new FileWriter(logFile, true));
                    bw.append("file '" + Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "created_with_" + segmentNo + ".mp4" + "'");
                    bw.newLine();
                    bw.close();
                } catch (IOException ex) {
                    ErrorLogger.logError("MainDrawingView - addVideoEndSegmentToConcatFile - segment list", ex, true, true, true);
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - addVideoEndSegmentToConcatFile", ex, true, true, true);
            }
        }
    }

    /**
     * Lists pause part k of segment N as segment_N_k.mp4.
     */
    public void addVideoSegmentPartToConcatFile(final int segmentNo, final int segmentFrameRepeatNo) {
        if (!exportCancelled) {
            try {
                BufferedWriter bw = null;

                File logFile = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segments.txt");

                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException ex) {
                        ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile - logFile.createNewFile", ex, true, true, true);
                    }
                }
                try {
                    bw = new BufferedWriter(new FileWriter(logFile, true));
                    bw.append("file '" + Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segment_" + segmentNo + "_" + segmentFrameRepeatNo + ".mp4" + "'");
                    bw.newLine();
                    bw.close();
                } catch (IOException ex) {
                    ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile - segment list", ex, true, true, true);
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - addVideoSegmentToConcatFile", ex, true, true, true);
            }
        }

    }

    /**
     * Drops every reference the view holds, including the lists, bitmaps, listener and handler;
     * the view cannot draw or export afterwards.
     */
    public void releaseReferences() {
        try {
            this.drawData = null;
            this.undoneDrawData = null;
            this.sceneData = null;
            this.projData = null;
            this.projectName = null;
            this.drawPath = null;
            this.strokePaint = null;
            this.bitmapPaint = null;
            this.color = Color.BLACK;
            this.bufferCanvas = null;
            this.bufferBitmap = null;
            this.backgroundImages = null;
            this.backgroundColors = null;
            this.assets = null;
            this.generateFramesTask = null;
            this.toast = null;
            this.listener = null;
            this.framePath = null;
            this.framePaint = null;
            this.frameCanvas = null;
            this.frameBitmap = null;
            this.frameBackground = null;
            this.exportType = null;
            this.handler = null;
            this.retryTask = null;
        } catch (Exception ex) {}
    }

    /**
     * Builds the closing segment once every submitted encode has finished; until then it re-posts
     * itself through retryTask one second later, at most 15 times per export.
     */
    private void generateEndSegment() {
        if (!exportCancelled) {
            try {
                if (numSegmentsComplete >= numSegments) {
                    addVideoEndSegmentToConcatFile(1);

                    Bitmap frameBitmap = null, watermarkBitmap = null;

                    // The end frame starts black at the view's size.
                    frameBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas frameCanvas = new Canvas(frameBitmap);

                    frameCanvas.drawRGB(0, 0, 0);

                    if (exportType != "export_full") {
                        watermarkBitmap = BitmapFactory.decodeResource(getResources(), com.dalrevel.elbenix.R.drawable.N3);

                        // Example: a 720 by 1280 view is under 1024 wide, so the watermark is 256
                        // by 280 at left 360 - 128 = 232 and top 640 - 140 = 500.
                        int watermarkWidth = 512, watermarkHeight = 560;

                        if (getWidth() < 1024 || getHeight() < 1024) {
                            watermarkWidth = 256;
                            watermarkHeight = 280;
                            watermarkBitmap = BitmapUtils.scaleBitmap(watermarkBitmap, 256, 280);
                        }

                        frameCanvas.drawBitmap(watermarkBitmap, null, new Rect(getWidth() / 2 - watermarkWidth / 2, getHeight() / 2 - watermarkHeight / 2, getWidth() / 2 - watermarkWidth / 2 + watermarkWidth, getHeight() / 2 - watermarkHeight / 2 + watermarkHeight), null);
                        frameCanvas.save();
                    }

                    // Scaled to the same square frame size as the segment frames.
                    frameBitmap = BitmapUtils.scaleBitmap(frameBitmap, frameSize, frameSize);

                    // The frame is written at the top of the frames folder, where
                    // onEndSegmentCreated deletes jpg files after encoding.
                    File appFile = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images" + File.separator + "created_with.jpg");
                    FileOutputStream appStream = null;

                    try {
                        appStream = new FileOutputStream(appFile);
                        frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, appStream);
                        appStream.flush();
                    } catch (final Exception ex) {
                        ErrorLogger.logError("MainDrawingView - GenerateEndSegment - FileOutputStream error",ex, true, true, true);
                    } finally {
                        if (appStream != null) {
                            try {
                                appStream.close();
                            } catch (final Exception ex) {
                            }
                        }
                    }

                    // Queued on the current thread's Looper; the helper reports back through
                    // onEndSegmentCreated.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            VideoAudioHelper.createVideoEndSegment(getContext(), MainDrawingView.this, projectId, projData.playbackSpeed);
                        }
                    });

                } else {
                    // After 15 tries the retries stop and no end segment is built from this path.
                    if (retryCount < 15) {
                        retryCount += 1;
                        handler.postDelayed(retryTask, 1000);
                    }
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - GenerateEndSegment", ex, true, true, true);
            }
        }
    }

    /**
     * Relays a status text to the listener when one is set.
     */
    public void updateStatusLabel(String message) {
        try {
            if (listener != null) listener.onMainDrawingViewUpdateConversionStatus(message);
        }
        catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - updateStatusLabel", ex, true, true, true);
        }

    }

    /**
     * After concatenation, empties the segment folder and then merges audio: the library music
     * track with its start, end and volume when one is set, otherwise the voice recording from 0
     * with end -1 and its volume, otherwise the listener hears that the concat is finished.
     */
    @Override
    public void  onConcatFinished() {

        if (!exportCancelled) {
            boolean created = false;

            try {
                try {
                    File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment");
                    if (curDir.exists()) {
                        created = true;
                        FileUtils.cleanDirectory(curDir);
                    } else {
                        created = curDir.mkdirs();
                    }
                } catch (final IOException ex) {
                    ErrorLogger.logError("MainDrawingView - onConcatVideoFinish - remove segments", ex, true, true, true);
                }

                if (created) {
                    // musicFile and recordingFile must be non-null; a null makes length() throw,
                    // which lands in the catch and reports the concat as finished.
                    if (projData.musicFile.length() > 0) {
                        VideoAudioHelper.mergeVideoAudioFromLibrary(getContext(), MainDrawingView.this, projectId, projData.musicFile, projData.musicStart, projData.musicEnd, projData.musicVolume);
                    } else if (projData.recordingFile.length() > 0) {
                        VideoAudioHelper.mergeVideoAudioFromLibrary(getContext(), MainDrawingView.this, projectId, projData.recordingFile, 0.0F, -1.0F, projData.recordingVolume);
                    } else if (listener != null) {
                        listener.onMainDrawingViewConcatVideoFinish();
                    }
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - onConcatVideoFinish", ex, true, true, true);

                if (listener != null) listener.onMainDrawingViewConcatVideoFinish();
            }
        }
    }

    @Override
    public void onMergeFinished()
    {
        if (listener != null) listener.onMainDrawingViewMergeVideoAudioFinish();
    }

    /**
     * Called when one main segment has been encoded: counts it, deletes that segment's frame
     * folder, then either starts the end segment (last segment) or applies the same throttle as
     * convertToVideoSegment to start the next frames task.
     */
    @Override
    public void onSegmentCreated(boolean isLastIteration, int pauseSegCnt, int segmentNo) {

        if (!exportCancelled) {
            try {
                numSegmentsComplete++;

                try {
                    // The segment's frame images are no longer needed once its video exists.
                    File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images" + File.separator + segmentNo);

                    if (curDir.exists()) {
                        FileUtils.deleteRecursively(curDir);
                    }
                } catch (final IOException ex) {
                    ErrorLogger.logError("MainDrawingView - onCreateVideoSegmentFinish - remove images", ex, true, true, true);
                }

                ErrorLogger.log("onCreateVideoSegmentFinish - isLastIteration", Boolean.toString(isLastIteration));

                if (isLastIteration) {
                    ErrorLogger.log("onCreateVideoSegmentFinish - isLastIteration", Boolean.toString(isLastIteration));

                    // If other encodes are still pending, one delayed call a second later hands
                    // over to generateEndSegment, which keeps retrying through retryTask.
                    if (numSegments <= numSegmentsComplete) {
                        generateEndSegment();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                generateEndSegment();
                            }
                        }, 1000);
                    }
                } else {
                    ErrorLogger.log("onCreateVideoSegmentFinish - generatingFrames", Boolean.toString(generatingFrames));
                    ErrorLogger.log("onCreateVideoSegmentFinish - numSegments", "" + numSegments);
                    ErrorLogger.log("onCreateVideoSegmentFinish - numSegmentsComplete", "" + numSegmentsComplete);
                    ErrorLogger.log("onCreateVideoSegmentFinish - curGenerateFrameInd", "" + frameDrawIndex);
                    ErrorLogger.log("onCreateVideoSegmentFinish - lstDrawData.size()", "" + drawData.size());
                    ErrorLogger.log("onCreateVideoSegmentFinish - curExportType", "" + exportType);
                    ErrorLogger.log("onCreateVideoSegmentFinish - curVideoTimeElapsed", "" + videoTimeElapsed);

                    // This is where generation resumes when convertToVideoSegment held it back
                    // because four encodes were pending.
                    if (!generatingFrames) {
                        if (numSegments - numSegmentsComplete < 4) {
                            if (frameDrawIndex < drawData.size()) {
                                if (exportType != "export_free" || videoTimeElapsed <= 10000000) {
                                    ErrorLogger.log("onCreateVideoSegmentFinish - mGenerateFramesSegmentAsync", "mGenerateFramesSegmentAsync");

                                    generateFramesTask = new GenerateFramesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - onCreateVideoSegmentFinish", ex, true, true, true);
            }
        }
    }


    /**
     * After the end segment is encoded, removes jpg files at the top of the frames folder, makes
     * sure the segment folder exists, empties or creates the .video output folder and starts
     * VideoAudioHelper.concatVideo; onConcatFinished follows.
     */
    @Override
    public void       onEndSegmentCreated()
    {
        if (!exportCancelled) {
            try {
                Constants.getMoviesDirectory(getContext());

                try {
                    File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images");

                    if (curDir.exists()) {
                        FileUtils.deleteFilesWithExtension(curDir, "jpg");
                    }
                } catch (final  IOException ex) {
                    ErrorLogger.logError("MainDrawingView - onCreateVideoEndSegmentFinish - remove images", ex, true, true, true);
                }

                boolean created = false;

                File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video_segment");

                if (curDir.exists()) {
                    created = true;
                } else {
                    created = curDir.mkdirs();
                }

                if (created) {
                    updateStatusLabel("Converting to video");

                    created = false;

                    try {
                        File videoDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video");

                        // If cleaning throws, created is already true and concatenation still
                        // starts.
                        if (videoDir.exists()) {
                            created = true;
                            FileUtils.cleanDirectory(videoDir);
                        } else {
                            created = videoDir.mkdirs();
                        }
                    } catch (final IOException ex) {
                        ErrorLogger.logError("MainDrawingView - onCreateVideoEndSegmentFinish - remove segments", ex, true, true, true);
                    }

                    if (created) {
                        VideoAudioHelper.concatVideo(getContext(), this, projectId);
                    }
                }
            } catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - onCreateVideoEndSegmentFinish", ex, true, true, true);
            }
        }
    }


    /**
     * Removes the frames folder, then makes the same audio choice as onConcatFinished, but reports
     * create-video finished when there is no audio.
     */
    @Override
    public void onStopped() {

        try {
            File curDir = new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images");
            FileUtils.deleteRecursively(curDir);
        } catch (final IOException ex) {
            ErrorLogger.logError("MainDrawingView - onCreateVideoFinish - remove images", ex, true, true, true);
        }

        try {
            if (projData.musicFile.length() > 0) {
                VideoAudioHelper.mergeVideoAudioFromLibrary(getContext(), MainDrawingView.this, projectId, projData.musicFile, projData.musicStart, projData.musicEnd, projData.musicVolume);
            } else if (projData.recordingFile.length() > 0) {
                VideoAudioHelper.mergeVideoAudioFromLibrary(getContext(), MainDrawingView.this, projectId, projData.recordingFile, 0.0F, -1.0F, projData.recordingVolume);
            } else if (listener != null) {
                listener.onMainDrawingViewCreateVideoFinish();
            }
        } catch (final Exception ex) {
            ErrorLogger.logError("MainDrawingView - onCreateVideoFinish", ex, true, true, true);

            if (listener != null) listener.onMainDrawingViewCreateVideoFinish();
        }
    }


    /**
     * With both a music file and a recording, a second pass syncs the recording onto
     * .video/out_merged.mp4; with only one of them the merge is complete and the listener is told.
     */
    @Override
    public void       onMergeVideoAudioFromLibraryFinished() {

        try {
            if (projData.musicFile.length() > 0 && projData.recordingFile.length() > 0) {
                VideoAudioHelper.syncVideoWithLibraryAudioFile(getContext(), MainDrawingView.this, projectId, Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".video" + File.separator + "out_merged.mp4", projData.recordingFile);
            }
            else {
                if (listener != null) listener.onMainDrawingViewMergeVideoAudioFromLibraryFinish();
            }
        }
        catch (final Exception ex) {
                ErrorLogger.logError("MainDrawingView - onMergeVideoAudioFromLibraryFinish", ex, true, true, true);

            if (listener != null) listener.onMainDrawingViewMergeVideoAudioFromLibraryFinish();
        }
    }

    @Override
    public void       onDecreaseAudioFinished() {
        if (listener != null) listener.onMainDrawingViewDecreaseAudioFinish();
    }



    /**
     * Counts the pause encode as one completion, matching the single increment in
     * convertToVideoSegment, creates the remaining pause parts by copying and deletes the pause
     * frame folder. Example: pauseSegCnt 3 copies segment_N_1.mp4 to segment_N_2.mp4 and
     * segment_N_3.mp4, the names already listed in segments.txt.
     */
    @Override
        public void onPauseSegmentCreated(boolean isLastIteration, int pauseSegCnt, int segmentNo) {
            if (!exportCancelled) {
                try {
                    int  segmentCount ;
                    String curSegment = "";

                    numSegmentsComplete++;

                    String curAppDir = Constants.getMoviesDirectory(getContext()) + File.separator;

                    // Path of the first pause part, produced by the pause encode that just
                    // finished.
                    curSegment = curAppDir + projectId  + File.separator + ".video_segment" + File.separator + "segment_" + segmentNo + "_1.mp4";

                    // the first pause part is copied for each further repetition
                    if (pauseSegCnt > 1) {
                        for(segmentCount = 2; segmentCount <= pauseSegCnt; segmentCount++) {
                            FileCopier.copy(curSegment, Constants.getMoviesDirectory(getContext()) + File.separator + projectId  + File.separator + ".video_segment" + File.separator + "segment_" + segmentNo + "_" + segmentCount + ".mp4");
                        }
                    }

                    try {
                        // The pause frame folder is the segment number followed by an underscore,
                        // as the frames task names it.
                        if (new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images" + File.separator + segmentNo + "_").exists()) {
                            FileUtils.deleteRecursively(new File(Constants.getMoviesDirectory(getContext()) + File.separator + projectId + File.separator + ".images" + File.separator + segmentNo + "_"));
                        }
                    } catch (final IOException ex) {
                        ErrorLogger.logError("MainDrawingView - onCreateVideoPauseSegmentFinish - remove images", ex, true, true, true);
                    }

                    ErrorLogger.log("onCreateVideoPauseSegmentFinish - isLastIteration", Boolean.toString(isLastIteration));

                    // A pause part carries the last flag for its segment, so when the final
                    // segment has a pause this callback, not onSegmentCreated, triggers the end
                    // segment.
                    if (isLastIteration) {
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - isLastIteration", Boolean.toString(isLastIteration));

                        if (numSegments <= numSegmentsComplete) {
                            generateEndSegment();
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    generateEndSegment();
                                }
                            }, 1000);
                        }
                    } else {
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - generatingFrames", Boolean.toString(generatingFrames));
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - numSegments", "" + numSegments);
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - numSegmentsComplete", "" + numSegmentsComplete);
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - curGenerateFrameInd", "" + frameDrawIndex);
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - lstDrawData.size()", "" + drawData.size());
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - curExportType", "" + exportType);
                        ErrorLogger.log("onCreateVideoPauseSegmentFinish - curVideoTimeElapsed", "" + videoTimeElapsed);

                        if (!generatingFrames) {
                            if (numSegments - numSegmentsComplete < 4) {
                                if (frameDrawIndex < drawData.size()) {
                                    if (exportType != "export_free" || videoTimeElapsed <= 10000000) {
                                        ErrorLogger.log("onCreateVideoSegmentFinish - mGenerateFramesSegmentAsync", "mGenerateFramesSegmentAsync");


                                        generateFramesTask = new GenerateFramesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            }
                        }
                    }
                } catch (final Exception ex) {
                    ErrorLogger.logError("MainDrawingView - onCreateVideoPauseSegmentFinish", ex, true, true, true);
                }
            }

        }


    /**
     * Renders one segment per run on a pool thread, reading and writing the view's export fields
     * directly, so frameDrawIndex, frameGroupIndex and videoTimeElapsed carry over from one task
     * to the next.
     */
    static class GenerateFramesTask extends AsyncTask<Void, String, Boolean> {

        private WeakReference<MainDrawingView> viewRef;
        /**
         * The view's Context as an Activity, used for folder paths and to run text layout on the
         * UI thread.
         */
        Activity activity;
        /**
         * Filled in onPreExecute on the UI thread before the background work starts.
         */
        int[] backgroundColors;
        int width, height;

        public GenerateFramesTask(MainDrawingView mainDrawingView) {
            viewRef = new WeakReference<>(mainDrawingView);
            activity = (Activity) mainDrawingView.getContext();
        }

        @Override
        protected void onPreExecute() {
            try {
                ErrorLogger.log("GenerateFramesSegmentAsync - onPreExecute", new Date().toString());
                final MainDrawingView mainDrawingView = viewRef.get();
                // Set again here because the segment callbacks start tasks without going through
                // generateBitmapsSegment.
                mainDrawingView.generatingFrames = true;
                // Reset so a segment without a pause reports 0 to convertToVideoSegment.
                mainDrawingView.segmentPauseSecs = 0;
                // The frame bitmap uses the view's size, which differs from bufferBitmap when
                // projectDimension is 2.
                width = mainDrawingView.getWidth();
                height = mainDrawingView.getHeight();
                backgroundColors = mainDrawingView.getBackgroundColors();
            }
            catch (final Exception ex) {
                try {
                    ErrorLogger.logError("MainDrawingView - GenerateFramesSegmentAsync - onPreExecute", ex, true, true, true);
                }
                catch (final Exception subEx) { }
            }
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            final MainDrawingView mainDrawingView = viewRef.get();

            try {
                int frameIndex = 0;
                int imageIndex = 0;
                int frameRepLengthSecs;
                Bitmap frameScaledBitmap;

                ErrorLogger.log("GenerateFramesSegmentAsync - doInBackground", new Date().toString());

                // Example: dimension 1 with quality 1 gives 1138-pixel frames, any other dimension
                // with quality 1 gives 640, and unknown qualities fall back to the smallest size
                // of their table.
                if (mainDrawingView.projectDimension == 1) {
                    if (mainDrawingView.exportQuality == 0)
                        mainDrawingView.frameSize = 568;
                    else if (mainDrawingView.exportQuality == 1)
                        mainDrawingView.frameSize = 1138;
                    else if (mainDrawingView.exportQuality == 2)
                        mainDrawingView.frameSize = 1920;
                    else
                        mainDrawingView.frameSize = 568;
                } else {
                    if (mainDrawingView.exportQuality == 0)
                        mainDrawingView.frameSize = 320;
                    else if (mainDrawingView.exportQuality == 1)
                        mainDrawingView.frameSize = 640;
                    else if (mainDrawingView.exportQuality == 2)
                        mainDrawingView.frameSize = 1080;
                    else
                        mainDrawingView.frameSize = 320;
                }

                // the first segment of an export starts on a fresh frame canvas
                if (mainDrawingView.frameGroupIndex == 0) {
                    mainDrawingView.framePath = new Path();
                    mainDrawingView.framePaint = new Paint();
                    mainDrawingView.framePaint.setColor(mainDrawingView.color);
                    mainDrawingView.framePaint.setAntiAlias(true);
                    mainDrawingView.framePaint.setStrokeWidth(20);
                    mainDrawingView.framePaint.setStyle(Paint.Style.STROKE);
                    mainDrawingView.framePaint.setStrokeJoin(Paint.Join.ROUND);
                    mainDrawingView.framePaint.setStrokeCap(Paint.Cap.ROUND);

                    mainDrawingView.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    mainDrawingView.frameCanvas = new Canvas(mainDrawingView.frameBitmap);
                }

                // Each segment's frames go to a folder named by its 1-based number, e.g. the first
                // task of an export writes to .images/1.
                File curDir = new File(Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images" + File.separator + (mainDrawingView.frameGroupIndex + 1));

                if (!curDir.exists()) {
                    curDir.mkdirs();
                }

                // The loop stops after 100 commands, at the end of drawData, on cancellation, when
                // the time cap is passed, or at the first command with a pause, which breaks out
                // further down.
                while (frameIndex < 100 && mainDrawingView.frameDrawIndex < mainDrawingView.drawData.size() && !isCancelled() && !mainDrawingView.exportCancelled
                        && (mainDrawingView.exportType != "export_free" || mainDrawingView.videoTimeElapsed <= 10000000)) {
                    final DrawCommand lstDrawDataItem = mainDrawingView.drawData.get(mainDrawingView.frameDrawIndex);

                    // lastDrawSceneNo holds the scene number of the last drawn command. A scene
                    // change repaints the frame from that scene's background before the command is
                    // drawn; commands with sceneNo 0 or below keep the previous background.
                    if (mainDrawingView.lastDrawSceneNo != lstDrawDataItem.sceneNo) {
                        if (lstDrawDataItem.sceneNo > 0) {
                            mainDrawingView.lastDrawSceneNo = lstDrawDataItem.sceneNo;

                            // White is drawn first and drawColor blends the scene color over it,
                            // so a translucent scene color shows on white.
                            mainDrawingView.frameCanvas.drawRGB(255, 255, 255);
                            //clear canvas with default background

                            mainDrawingView.frameCanvas.drawColor(backgroundColors[lstDrawDataItem.sceneNo - 1]);

                            // Example: a scaled background 600 wide in a 720-wide frame is drawn
                            // at x 60; one as wide as the frame or wider starts at 0.
                            if (!StringUtils.isEmpty(mainDrawingView.backgroundImages[mainDrawingView.lastDrawSceneNo - 1]))
                            {
                                Bitmap bitmap = BitmapFactory.decodeFile(mainDrawingView.backgroundImages[mainDrawingView.lastDrawSceneNo - 1]);
                                bitmap = BitmapUtils.scaleBitmap(bitmap, width, height);

                                int bitmapX = 0, bitmapY = 0;

                                if (bitmap.getWidth() < width)
                                    bitmapX = (width - bitmap.getWidth()) / 2;

                                if (bitmap.getHeight() < height)
                                    bitmapY = (height - bitmap.getHeight()) / 2;

                                mainDrawingView.frameCanvas.drawBitmap(bitmap, bitmapX, bitmapY, mainDrawingView.framePaint);
                            }

                            // what an erased stroke of this scene paints back
                            mainDrawingView.frameBackground = mainDrawingView.frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
                        }
                    }

                    switch (lstDrawDataItem.drawAction) {
                        case 1:
                            mainDrawingView.framePaint.setStrokeWidth(Math.abs(lstDrawDataItem.brushSize));
                            // Erased strokes take their pixels from frameBackground through a
                            // BitmapShader instead of clearing, so in the frames they reveal the
                            // scene background; the shader stays on the paint until the next
                            // action-1 command.
                            mainDrawingView.framePaint.setShader(lstDrawDataItem.brushSize < 0 ? new BitmapShader(mainDrawingView.frameBackground, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
                            mainDrawingView.framePaint.setColor(lstDrawDataItem.paintColor);
                            mainDrawingView.framePath.moveTo(lstDrawDataItem.x, lstDrawDataItem.y);
                            mainDrawingView.framePath.lineTo(lstDrawDataItem.x, lstDrawDataItem.y);
                            break;
                        case 2:
                            mainDrawingView.framePaint.setColor(lstDrawDataItem.paintColor);
                            mainDrawingView.framePath.lineTo(lstDrawDataItem.x, lstDrawDataItem.y);
                            mainDrawingView.frameCanvas.drawPath(mainDrawingView.framePath, mainDrawingView.framePaint);
                            mainDrawingView.framePath.reset();
                            mainDrawingView.framePath.moveTo(lstDrawDataItem.x, lstDrawDataItem.y);
                            break;
                        case 3:
                            mainDrawingView.framePaint.setColor(lstDrawDataItem.paintColor);
                            mainDrawingView.framePath.lineTo(lstDrawDataItem.x, lstDrawDataItem.y);
                            mainDrawingView.frameCanvas.drawPath(mainDrawingView.framePath, mainDrawingView.framePaint);
                            mainDrawingView.framePath.reset();

                            break;
                        case 5:
                            // Image commands are decoded from file for every export, as in
                            // redrawScene.
                            Bitmap imageBitmap = BitmapFactory.decodeFile(lstDrawDataItem.imagePath);

                            mainDrawingView.frameCanvas.rotate(lstDrawDataItem.rotation, (int) lstDrawDataItem.x + lstDrawDataItem.width / 2, (int) lstDrawDataItem.y + lstDrawDataItem.height / 2);

                            mainDrawingView.frameCanvas.drawBitmap(imageBitmap, null, new Rect((int) lstDrawDataItem.x, (int)lstDrawDataItem.y, (int) lstDrawDataItem.x + lstDrawDataItem.width, (int) lstDrawDataItem.y + lstDrawDataItem.height), null);
                            mainDrawingView.frameCanvas.save();
                            mainDrawingView.frameCanvas.rotate(-lstDrawDataItem.rotation, (int) lstDrawDataItem.x + lstDrawDataItem.width / 2, (int) lstDrawDataItem.y + lstDrawDataItem.height / 2);
                            mainDrawingView.frameCanvas.save();
                            break;
                        case 4:
                            // The typeface is resolved here on the worker thread and captured by
                            // the UI-thread callback below.
                            Typeface typeface;

                            if (StringUtils.isEmpty(lstDrawDataItem.fontPath))
                                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
                            else
                                typeface = FontLoader.load(lstDrawDataItem.fontPath, mainDrawingView.assets);

                            // text views have to be built on the UI thread
                            new UiThreadRunner(activity, new UiThreadRunner.Callback() {
                                @Override
                                public void onDone() {
                                    TextView textView = new TextView(activity);
                                    textView.setTypeface(typeface);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lstDrawDataItem.fontSize);
                                    textView.setText(lstDrawDataItem.text);

                                    textView.measure(View.MeasureSpec.makeMeasureSpec(lstDrawDataItem.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                    int textHeight = textView.getMeasuredHeight();
                                    int verticalOffset = 0;

                                    if (lstDrawDataItem.height > textHeight) {
                                        verticalOffset = (lstDrawDataItem.height - textHeight) / 2;
                                    }

                                    textView = new TextView(activity);
                                    textView.setDrawingCacheEnabled(true);
                                    textView.setTextColor(lstDrawDataItem.paintColor);
                                    textView.setTypeface(typeface);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lstDrawDataItem.fontSize);
                                    textView.setText(lstDrawDataItem.text);
                                    textView.layout((int) lstDrawDataItem.x, (int) lstDrawDataItem.y + verticalOffset, (int) lstDrawDataItem.x + lstDrawDataItem.width, (int) lstDrawDataItem.y + verticalOffset + textHeight);
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL);

                                    mainDrawingView.frameCanvas.rotate(lstDrawDataItem.rotation, lstDrawDataItem.x + lstDrawDataItem.width / 2, lstDrawDataItem.y + verticalOffset + textHeight / 2);
                                    mainDrawingView.frameCanvas.drawBitmap(textView.getDrawingCache(), lstDrawDataItem.x, lstDrawDataItem.y + verticalOffset, textView.getPaint());
                                    textView.setDrawingCacheEnabled(false);

                                    mainDrawingView.frameCanvas.save();
                                    mainDrawingView.frameCanvas.rotate(-lstDrawDataItem.rotation, lstDrawDataItem.x + lstDrawDataItem.width / 2, lstDrawDataItem.y + verticalOffset + textHeight / 2);
                                    mainDrawingView.frameCanvas.save();
                                }
                            }).runAndWait();
                            break;
                    }

                    // Reaches the listener through onProgressUpdate on the UI thread.
                    publishProgress("Generating frames - " + (mainDrawingView.frameDrawIndex + 1) + " of " + mainDrawingView.drawData.size());

                    // Every command produces a scaled frame, even when it is not written, because
                    // a pause may need it as its still image.
                    frameScaledBitmap = BitmapUtils.scaleBitmap(mainDrawingView.frameBitmap, mainDrawingView.frameSize, mainDrawingView.frameSize);

                    // The command's own pause in seconds; the scene's pause is added below.
                    frameRepLengthSecs = lstDrawDataItem.pauseInterval;

                    // the last command of a scene also carries the scene's pause
                    if (mainDrawingView.frameDrawIndex + 1 < mainDrawingView.drawData.size() && lstDrawDataItem.sceneNo != mainDrawingView.drawData.get(mainDrawingView.frameDrawIndex + 1).sceneNo || mainDrawingView.frameDrawIndex == mainDrawingView.drawData.size() - 1) {
                        for (SceneData sceneDataIT : mainDrawingView.sceneData) {
                            if (sceneDataIT.sceneNo == lstDrawDataItem.sceneNo) {
                                frameRepLengthSecs += sceneDataIT.pauseInterval;
                                break;
                            }
                        }
                    }

                    // Checked before the cursors move, so a cancelled command is not counted as
                    // rendered.
                    if (isCancelled() || mainDrawingView.exportCancelled) {
                        break;
                    }

                    // frameIndex is local and counts commands in this segment; frameDrawIndex is
                    // the export-wide cursor the next task resumes from.
                    frameIndex++;
                    mainDrawingView.frameDrawIndex++;
                    // 1000 / 25 = 40, divided by projData.playbackSpeed; a factor of 2 adds 20 per
                    // command. Pauses below add 1000 per second, so the 10000000 cap is in the
                    // same milliseconds.
                    mainDrawingView.videoTimeElapsed += (1000 / 25) /  mainDrawingView.projData.playbackSpeed;

                    String imagePath = "";

                    // only every speedFactor-th frame is written as an image
                    if (((frameIndex - 1) % mainDrawingView.projData.playbackSpeed) == 0) {
                        // Example: with playbackSpeed 3, frameIndex 1, 4 and 7 write anim0000001,
                        // anim0000002 and anim0000003; frameIndex restarts with each task, so a
                        // segment's first command is always written.
                        imageIndex++;

                        imagePath = Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images" + File.separator + (mainDrawingView.frameGroupIndex + 1) +
                                File.separator + "anim" + String.format("%07d", imageIndex) + ".jpg";

                        File appFile = null;
                        FileOutputStream appStream = null;

                        appFile = new File(imagePath);

                        try {
                            appStream = new FileOutputStream(appFile);
                            frameScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, appStream);
                            appStream.flush();
                        } catch (final Exception ex) {
                            ErrorLogger.logError("MainDrawingView - GenerateFramesSegmentAsync - doInBackground - FileOutputStream", ex, true, true, true);
                        } finally {
                            if (appStream != null) {
                                try {
                                    appStream.close();
                                } catch (final Exception ex) {
                                }
                            }
                        }
                    }

                    if (isCancelled() || mainDrawingView.exportCancelled) {
                        break;
                    }

                    // A command with no pause lets the loop go on to the next command.
                    if (frameRepLengthSecs <= 0) {
                        continue;
                    }

                    // a pause ends the segment with a still frame of its length
                    publishProgress("Processing");

                    mainDrawingView.videoTimeElapsed += (frameRepLengthSecs * 1000);

                    // Example: a 5-second pause that takes the total to 10,002,000 is 2,000 over,
                    // so the still part is cut to 5 - 2 = 3 seconds; it never drops below 1.
                    if (mainDrawingView.exportType == "export_free" && mainDrawingView.videoTimeElapsed > 10000000) {
                        mainDrawingView.segmentPauseSecs = frameRepLengthSecs - (mainDrawingView.videoTimeElapsed - 10000000) / 1000;

                        if (mainDrawingView.segmentPauseSecs < 1) {
                            mainDrawingView.segmentPauseSecs = 1;
                        }
                    } else {
                        mainDrawingView.segmentPauseSecs = frameRepLengthSecs;
                    }

                    // Pause frames get their own folder, the segment number plus an underscore,
                    // apart from the main segment's images.
                    File curPauseFrame = new File(Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images" + File.separator + (mainDrawingView.frameGroupIndex + 1) + "_"
                    );

                    if (!curPauseFrame.exists()) {
                        curPauseFrame.mkdirs();
                    }

                    // When playback speed skipped this command's frame, it is written now as the
                    // next image so the pause has a source frame and the main segment ends on it.
                    if (StringUtils.isEmpty(imagePath)) {
                        imagePath = Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images" + File.separator + (mainDrawingView.frameGroupIndex + 1) +
                                File.separator + "anim" + String.format("%07d", imageIndex + 1) + ".jpg";

                        File appFile = null;
                        FileOutputStream appStream = null;

                        appFile = new File(imagePath);

                        try {
                            appStream = new FileOutputStream(appFile);
                            frameScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, appStream);
                            appStream.flush();
                        } catch (final Exception ex) {
                            ErrorLogger.logError("MainDrawingView - GenerateFramesSegmentAsync - doInBackground - FileOutputStream", ex, true, true, true);
                        } finally {
                            if (appStream != null) {
                                try {
                                    appStream.close();
                                } catch (final Exception ex) {
                                }
                            }
                        }
                    }

                    // The source is copied as pause.jpg and the segment ends here, so the pause
                    // follows the frame it belongs to.
                    FileCopier.copy(imagePath, Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images" + File.separator + (mainDrawingView.frameGroupIndex + 1) + "_" + File.separator + "pause.jpg");
                    break;
                }

                // After the increment, frameGroupIndex is the number of the segment just rendered,
                // and the next task's folder is one higher.
                mainDrawingView.frameGroupIndex++;

                // false means more segments follow; true marks this as the last one, either
                // because every command is rendered or because the time cap stopped the export
                // early. Errors also return true, so the export moves on to its end segment.
                if (mainDrawingView.frameDrawIndex < mainDrawingView.drawData.size()) {
                    if (mainDrawingView.exportType != "export_free" || mainDrawingView.videoTimeElapsed <= 10000000) {
                        return false;
                    }
                    else {
                        return true;
                    }
                } else {
                    return true;
                }

            } catch (final Exception ex) {
                try {
                    ErrorLogger.logError("MainDrawingView - GenerateFramesSegmentAsync - doInBackground", ex, true, true, true);
                } catch (final Exception subEx) { }

                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean isLastIteration) {

            final MainDrawingView mainDrawingView = viewRef.get();
            ErrorLogger.log("GenerateFramesSegmentAsync - onPostExecute", new Date().toString());

            // Cleared first so the throttle check in convertToVideoSegment can start the next
            // task.
            mainDrawingView.generatingFrames = false;

            if (!isCancelled() && !mainDrawingView.exportCancelled) {
                // segmentPauseSecs is this segment's pause length (0 without one).
                // frameGroupIndex is already the 1-based number of the segment just rendered.
                mainDrawingView.convertToVideoSegment(isLastIteration, mainDrawingView.segmentPauseSecs, mainDrawingView.frameGroupIndex);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            final MainDrawingView mainDrawingView = viewRef.get();
            // Progress strings reach the listener through updateStatusLabel.
            mainDrawingView.updateStatusLabel(values[0]);
        }

        @Override
        protected void onCancelled() {
            // Posted to the current Looper; the posted work removes pending end-segment retries,
            // stops running helper processes and deletes this project's frame images and segment
            // files.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    final MainDrawingView mainDrawingView = viewRef.get();
                    mainDrawingView.generatingFrames = false;

                    try {
                        if (mainDrawingView.handler != null) {
                            try {
                                mainDrawingView.handler.removeCallbacks(mainDrawingView.retryTask);
                            } catch (final Exception ex) {
                            }
                            mainDrawingView.handler = null;
                        }
                    } catch (final Exception ex) {
                    }

                    VideoAudioHelper.killRunningProcesses(activity);

                    try {
                        FileUtils.deleteRecursively(new File(Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".images"));
                    } catch (final IOException ex) {
                        ErrorLogger.logError("MainDrawingView - onConcatVideoFinish - remove images", ex, true, true, true);
                    }

                    try {
                        File curDir = new File(Constants.getMoviesDirectory(activity) + File.separator + mainDrawingView.projectId + File.separator + ".video_segment");
                        if (curDir.exists()) {
                            FileUtils.cleanDirectory(curDir);
                        }
                    } catch (final IOException ex) {
                        ErrorLogger.logError("MainDrawingView - onConcatVideoFinish - remove segments", ex, true, true, true);
                    }

                }
            });
        }

    }

}
