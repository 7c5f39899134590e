package com.dalrevel.elbenix.activity;

import afzkl.development.colorpickerview.dialog.ColorPickerDialogFragment;

import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.data.BitmapEntry;
import app.data.DrawCommand;
import app.data.ProjectItem;
import app.data.SceneData;

import com.dalrevel.elbenix.DMSApplication;
import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.adapter.ImageAdapter;
import com.dalrevel.elbenix.caramel.AdScheduler;
import com.dalrevel.elbenix.fragment.BrushSettingsFragment;
import com.dalrevel.elbenix.fragment.ConfirmationDialogFragment;
import com.dalrevel.elbenix.fragment.DrawEmojiFragment;
import com.dalrevel.elbenix.fragment.DrawImageFragment;
import com.dalrevel.elbenix.fragment.DrawTextFragment;
import com.dalrevel.elbenix.fragment.DrawingPreviewFragment;
import com.dalrevel.elbenix.fragment.ExportSettingsFragment;
import com.dalrevel.elbenix.fragment.FontPickerDialogFragment;
import com.dalrevel.elbenix.fragment.ImageCropperFragment;
import com.dalrevel.elbenix.fragment.ProgressOverlayFragment;
import com.dalrevel.elbenix.fragment.VideoShareFragment;
import com.dalrevel.elbenix.fragment.waveform.WaveformFragment;
import com.dalrevel.elbenix.util.AppHelper;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FileCopier;
import com.dalrevel.elbenix.util.FileUtils;
import com.dalrevel.elbenix.util.OrientationUtils;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.view.MainDrawingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrawingActivity extends AppCompatActivity implements View.OnClickListener,
        ProgressOverlayFragment.ProgressOverlayListener, MainDrawingView.DrawingViewListener,
        AdapterView.OnItemSelectedListener, DrawingPreviewFragment.DrawingPreviewListener,
        ColorPickerDialogFragment.ColorPickerDialogListener, ImageCropperFragment.ImageCropListener,
        BrushSettingsFragment.BrushSettingsListener, WaveformFragment.WaveformListener,
        ExportSettingsFragment.ExportSettingsListener, VideoShareFragment.VideoShareFragmentListener,
        ConfirmationDialogFragment.ConfirmationDialogListener, DrawTextFragment.DrawTextListener,
        DrawImageFragment.DrawImageListener, FontPickerDialogFragment.FontPickerDialogListener,
        DrawEmojiFragment.DrawEmojiListener {

    /**
     * Request codes for startActivityForResult, which onActivityResult switches on, so the three
     * values must stay distinct: 0 for a background image, 10 for a foreground image and 1 for a
     * music file.
     */
    private static final int SELECT_BACKGROUND_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    private static final int SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE = 10;
    private static final int MUSIC_FILECHOOSER = 1;
    /**
     * Set to true in onPause and back to false in onResume. DisplayExportCompleteNotification
     * reads it and posts a notification only while it is true, which means the export finished
     * while the activity was not in the foreground.
     */
    private boolean mInBackground = false;
    private boolean pollAvailable = false;
    private boolean videoAdAvailable = false; // not used
    private boolean interstitialAdAdAvailable = false; // not used
    private RelativeLayout mDrawingViewContainer;
    private boolean isFreeExport = true; // not used
    /**
     * Created in onCreate and closed and nulled in onDestroy. Every project, scene and draw-data
     * read or write in this class goes through it, including the calls that SaveDrawingTask makes
     * from its background thread.
     */
    private DBAdapter dbAdapter;
    private Toolbar mStandAloneToolbar;
    /**
     * Its tag holds "ALIGN_BOTTOM" or "ALIGN_TOP" and records which edge the toolbar is anchored
     * to. The reposition menu item flips the tag, and the help panel chooses its images from it.
     */
    private HorizontalScrollView mStandAloneToolbarScroll;
    /**
     * Holds the draw command list, the per-scene background settings, the current scene, group and
     * sequence numbers, and the export pipeline. Most handlers in this class read or change it.
     */
    private MainDrawingView drawingView;
    /**
     * The drawing cache on this layout is enabled in setupDrawingScreen, and SaveDrawingTask reads
     * that cache to produce the project cover image.
     */
    private RelativeLayout drawingViewLayout;
    private DrawingPreviewFragment mDrawingPreviewFragment;
    private BrushSettingsFragment mBrushSettingsFragment;
    private WaveformFragment mWaveformFragment;
    /**
     * Shows the selected scene's background color and image. It is kept in step with the view's
     * per-scene settings on scene change, project load, scene clear, and color or image selection.
     */
    private ImageView drawingBackgroundView;
    private Button btnBrushColor;
    private Button btnDrawingHelp;
    private Button btnChooseScene;
    /**
     * Its entries are the scene numbers 1 to 99 from sceneNoArray, so position p selects scene p +
     * 1.
     */
    private Spinner spinnerSceneNo;
    private RelativeLayout mPanelDrawingHelp;
    /**
     * Holds the overlay that AddProgressOverlay added most recently. RemoveProgressOverlay and
     * updateProgressStatusLabel act on whichever overlay was added last.
     */
    private Fragment mProgressOverlayFragment;
    private Fragment mVideoShareFragment;
    private Fragment mImageCropper;
    private Fragment mExportSettingsFragment;
    private Fragment mDrawTextFragment;
    private Fragment mDrawImageFragment;
    private Fragment mAdLodingFragment;
    private Fragment mDrawEmojiFragment;
    private List<Integer> sceneNoArray = new ArrayList<>();
    /**
     * Stored by the export click handlers before they call exportToVideo.
     * SaveDrawingTask.onPostExecute reads it later and passes it to generateBitmapsSegment.
     */
    private int curVideoQuality = 0;

    /**
     * Posts its work, so the work runs on a later pass of this thread's looper and not inside the
     * caller. The first flag passed to the overlay is true only for the three export actions. Any
     * non-empty action starts a SaveDrawingTask with that action as its save method, not only the
     * save names. Actions the task does not recognise, such as "DrawImage" or
     * "onFontDialogLoading", fall into its default branch, which removes the overlay after saving.
     * A null or empty action shows the overlay without saving.
     */
    public void AddProgressOverlay(final String action, final int timeout, final boolean showAd) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressOverlayFragment = ProgressOverlayFragment.newInstance(
                            action == "export" || action == "export_free" || action == "export_full",
                            timeout, showAd, showAd);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Added without addToBackStack, so back presses and PopBackStack never remove
                    // it. It leaves through RemoveProgressOverlay or onProgressOverlayTimeout.
                    ft.add(R.id.Y3, mProgressOverlayFragment);
                    // commitAllowingStateLoss lets this posted runnable commit even after the
                    // activity has saved its instance state. The cost is that the change is not
                    // restored if the activity is recreated. Every fragment transaction in this
                    // class uses it.
                    ft.commitAllowingStateLoss();
                    if (!StringUtils.isNullOrEmpty(action)) {
                        // execute runs the task's onPreExecute synchronously on this thread. The
                        // draw data snapshot is therefore taken at this point in the looper queue,
                        // not at the moment the caller asked for the save, and the javadocs below
                        // depend on that.
                        new SaveDrawingTask(DrawingActivity.this).execute(action);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError("DrawingActivity - AddProgressOverlay", e, true, true, true);
                }
            }
        });
    }
    private void AddProgressOverlayAdvertLoading() {
        mAdLodingFragment = ProgressOverlayFragment.newInstance(false, 15000, false, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.Y3, mAdLodingFragment);
        ft.commitAllowingStateLoss();
    }
    /**
     * Pops only when an entry exists, so calling it with an empty back stack does nothing. The pop
     * itself is asynchronous and takes effect once the fragment manager runs its pending
     * transactions.
     */
    private void PopBackStack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - PopBackStack", e, true, true, true);
        }
    }
    /**
     * Like the other Close helpers, it pops the back stack entry recorded when the fragment was
     * shown and also removes the fragment directly. The direct remove still takes the fragment out
     * when the back stack was already empty.
     */
    private void CloseMusicCropper() {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mWaveformFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - CloseMusicCropper", e, true, true, true);
        }
    }
    private void CloseDrawingPreview() {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawingPreviewFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - CloseDrawingPreview", e, true, true, true);
        }
    }
    private void CloseBrushSettings() {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mBrushSettingsFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - CloseBrushSettings", e, true, true, true);
        }
    }
    private void RemoveAdLoadingFragment() {
        if (mAdLodingFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mAdLodingFragment);
            ft.commitAllowingStateLoss();
            mAdLodingFragment = null;
        }
    }
    /**
     * Posted in the same way as AddProgressOverlay, so a remove issued right after an add runs
     * after that add. The null check covers calls made before any overlay exists. The field is not
     * cleared after removal, so a repeated call issues another remove for the same fragment.
     */
    public void RemoveProgressOverlay() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressOverlayFragment != null) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(mProgressOverlayFragment);
                        ft.commitAllowingStateLoss();
                    }
                } catch (Exception e) {
                    ErrorLogger.logError("DrawingActivity - RemoveProgressOverlay", e, true, true, true);
                }
            }
        });
    }
    /**
     * Acts only while the activity is paused; in the foreground, the share fragment that the
     * caller adds is what the user sees. Tapping the notification reopens this activity with
     * FLAG_ACTIVITY_CLEAR_TOP, and FLAG_ONE_SHOT lets the PendingIntent be sent once.
     */
    private void DisplayExportCompleteNotification() {
        try {
            if (mInBackground) {
                Intent notificationIntent =
                        new Intent(this, com.dalrevel.elbenix.activity.DrawingActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent intent =
                        PendingIntent.getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The builder's channel id "export" is the same id as the channel created below.
                // setAutoCancel removes the notification when it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "export")
                        .setSmallIcon(R.mipmap.a)
                        .setContentTitle(getString(R.string.I0))
                        .setContentText("Your video is ready!")
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(intent);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Android 8 and later drop a notification whose channel does not exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    manager.createNotificationChannel(new NotificationChannel("export", "Export", NotificationManager.IMPORTANCE_DEFAULT));
                // Uses the fixed id 0, so a later export-complete notification replaces an earlier
                // one that was not dismissed.
                manager.notify(0, builder.build());
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - DisplayExportCompleteNotification", e, true, true, true);
        }
    }
    /**
     * Casts mProgressOverlayFragment to ProgressOverlayFragment. If no overlay has been created
     * yet, the call throws and is only logged, so status text sent before the first overlay is
     * lost.
     */
    public void updateProgressStatusLabel(String labelText) {
        try {
            ((ProgressOverlayFragment) mProgressOverlayFragment).updateStatusLabel(labelText);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - mProgressOverlayFragment", e, true, true, true);
        }
    }
    /**
     * Saves the project in three phases. onPreExecute, on the UI thread, takes the view's draw
     * command list and project id. doInBackground clears cached export folders and replaces the
     * stored draw data. onPostExecute writes the cover JPEG and acts on the returned save method.
     * The activity is held through a WeakReference so a running task does not keep it reachable.
     * If it has been collected, the NullPointerException is caught in doInBackground and
     * onPostExecute.
     */
    static class SaveDrawingTask extends AsyncTask<String, String, String> {
        private List<DrawCommand> drawData = null;
        private WeakReference<DrawingActivity> activityRef;
        /**
         * Stays -1 when the view returns no draw data, and doInBackground then skips every delete
         * and write and just returns the save method.
         */
        private int projectId = -1;
        public SaveDrawingTask(DrawingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        protected String doInBackground(String... params) {
            String saveMethod = "";
            DrawingActivity activity = activityRef.get();
            try {
                saveMethod = params[0];
                publishProgress("|Saving project");
                // A positive id means a project is loaded. With 0 or -1 the method publishes only
                // the status text and writes nothing.
                if (projectId > 0) {
                    Boolean bProjectExists = true;
                    String projName = activity.dbAdapter.getProjectName(projectId);
                    if (StringUtils.isNullOrEmpty(projName)) { // Check project exists
                        publishProgress("Project not found");
                        saveMethod = "not_found";
                        bProjectExists = false;
                    }
                    // Both cached folders are cleared on every save of an existing project. Each
                    // delete has its own catch, so a failure on one does not block the other or
                    // the draw data write.
                    if (bProjectExists) {
                        try { // remove images dir
                            File file = new File(Constants.getMoviesDirectory(activity) + File.separator + projectId + File.separator + ".images");
                            if (file.exists()) {
                                FileUtils.deleteDirectory(file);
                                ErrorLogger.log("DrawingActivity - SaveDrawingAsync - doInBackground", "Remove images dir");
                            }
                        } catch (IOException e) {
                            ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - doInBackground - Remove images dir error", e, true, true, true);
                        }
                        try { // remove video segment files
                            File file = new File(Constants.getMoviesDirectory(activity) + File.separator + projectId + File.separator + ".video_segment");
                            if (file.exists()) {
                                FileUtils.delete(file);
                                ErrorLogger.log("DrawingActivity - SaveDrawingAsync - doInBackground", "Remove segment files");
                            }
                        } catch (IOException e) {
                            ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - doInBackground - Remove segment files error", e, true, true, true);
                        }
                        // save progress
                        activity.dbAdapter.deleteProjectDrawData(projectId);
                        // Deleting and then bulk inserting replaces the project's stored draw data
                        // with the snapshot. If the insert throws after the delete, the outer
                        // catch reports "Could not save project" and returns "error".
                        activity.dbAdapter.insertDrawDataBulk(drawData);
                        // Only the "save_notify" action, sent by the toolbar save item, confirms
                        // with a toast.
                        if (saveMethod == "save_notify") {
                            publishProgress("Project saved");
                        }
                    }
                }
            } catch (Exception e) {
                publishProgress("Could not save project");
                ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - doInBackground", e, true, true, true);
                saveMethod = "error";
            }
            return saveMethod;
        }
        @Override
        protected void onPostExecute(String saveMethod) {
            try {
                DrawingActivity activity = activityRef.get();
                try { // save bitmap
                    File file = new File(Constants.getMoviesDirectory(activity) + File.separator + activity.drawingView.getProjectID() + File.separator + ".cover_images");
                    // mkdirs creates the project's .cover_images folder on the first save. Old jpg
                    // files are deleted so no earlier jpg remains beside the new project.jpg.
                    if (file.exists() || file.mkdirs()) {
                        try { // remove old cover images
                            FileUtils.deleteByExtension(new File(Constants.getMoviesDirectory(activity) + File.separator + activity.drawingView.getProjectID() + File.separator + ".cover_images"), "jpg");
                        } catch (IOException e) {
                            ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onPostExecute - Remove cover images error", e, true, true, true);
                        }
                    }

                    // Reads the drawing cache that setupDrawingScreen enabled on this layout. If
                    // no cache bitmap is available, the calls below throw, the inner catch logs
                    // it, and the cover is skipped but the routing below still runs.
                    Bitmap bitmap = activity.drawingViewLayout.getDrawingCache();

                    // Hands the snapshot to BitmapUtils.resizeBitmap with 640 and 640, and
                    // compresses the result as JPEG at quality 100.
                    bitmap = BitmapUtils.resizeBitmap(
                            bitmap,
                            640,
                            640);

                    String spath = Constants.getMoviesDirectory(activity) + File.separator + activity.drawingView.getProjectID() + File.separator + ".cover_images" + File.separator + "project.jpg";
                    File file2 = new File(spath);
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file2);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onPostExecute - drawingView.generateCoverImage FileOutputStream error", e, true, true, true);
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onPostExecute - drawingView.generateCoverImage error", e, true, true, true);
                }
                // The export actions keep the overlay up, and MainDrawingView's finish callbacks
                // remove it later. Example: onFullExportClick(q) stores q in curVideoQuality,
                // exportToVideo("export_full") saves, and this branch calls
                // generateBitmapsSegment("export_full", q).
                if (saveMethod == "export_free" || saveMethod == "export" || saveMethod == "export_full") {
                    activity.drawingView.generateBitmapsSegment(saveMethod, activity.curVideoQuality);
                } else if (saveMethod == "preview") {
                    activity.RemoveProgressOverlay();
                    activity.showDrawingPreview();
                } else if (saveMethod == "save_exit") {
                    activity.RemoveProgressOverlay();
                    activity.loadHomeActivity();
                } else {
                    activity.RemoveProgressOverlay();
                }
            } catch (Exception e) {
                try {
                    ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onPostExecute", e, true, true, true);
                } catch (Exception ee) {
                }
            }
        }
        @Override
        protected void onProgressUpdate(String... values) {
            try {
                DrawingActivity activity = activityRef.get();
                // A leading "|" marks status text, so "|Saving project" shows "Saving project" on
                // the overlay. replace strips every "|" in the string, not only the first.
                if (values[0].startsWith("|")) {
                    activity.updateProgressStatusLabel(values[0].replace("|", ""));
                } else {
                    ErrorLogger.showToast(values[0]);
                }
            } catch (Exception e) {
                try {
                    ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onProgressUpdate", e, true, true, true);
                } catch (Exception ee) {
                }
            }
        }
        @Override
        protected void onPreExecute() {
            DrawingActivity activity = activityRef.get();
            drawData = activity.drawingView.getDrawData();
            if (drawData != null) {
                projectId = activity.drawingView.getProjectID();
            }
        }
    }
    private void setupAdvertisingListeners() {
    }
    /**
     * Must run before setupToolbarAndMenuActions, because it calls setContentView and every view
     * the toolbar setup looks up comes from that layout. Orientation is requested before the
     * layout is set, using the ProjectDimension extra: 0 and 2 give portrait and 1 gives
     * landscape. With no extras at all, no orientation is requested and the dimension stays 0.
     */
    private void setupDrawingScreen() {
        try {
            int ProjectDimension = 0;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ProjectDimension = extras.getInt("ProjectDimension");
                if (ProjectDimension == 0) {
                    OrientationUtils.setPortrait(DrawingActivity.this);
                } else if (ProjectDimension == 1) {
                    OrientationUtils.setLandscape(DrawingActivity.this);
                } else if (ProjectDimension == 2) {
                    OrientationUtils.setPortrait(DrawingActivity.this);
                }
            }
            setContentView(R.layout.D);
            drawingViewLayout = (RelativeLayout) this.findViewById(R.id.f6);
            // Enables the drawing cache that SaveDrawingTask.onPostExecute reads for the cover
            // image.
            drawingViewLayout.setDrawingCacheEnabled(true);
            drawingView = (MainDrawingView) findViewById(R.id.X3);
            drawingBackgroundView = (ImageView) findViewById(R.id.V3);
            drawingView.setProjectDimension(ProjectDimension);
            // Display.getSize fills the point with the display size in pixels. For dimension 2,
            // both views get a height equal to the screen width: on a 1080 by 1920 portrait screen
            // the height becomes 1080, while the other dimensions use the full 1920.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            if (ProjectDimension == 2) {
                drawingView.getLayoutParams().height = screenWidth;
                drawingBackgroundView.getLayoutParams().height = screenWidth;
            } else {
                drawingView.getLayoutParams().height = screenHeight;
                drawingBackgroundView.getLayoutParams().height = screenHeight;
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - setupDrawingScreen", e, true, true, true);
        }
    }
    private void setupToolbarAndMenuActions() {
        try {
            mPanelDrawingHelp = (RelativeLayout) this.findViewById(R.id.b7);
            // Fills the spinner with the scene numbers 1 to 99, 99 entries in all.
            for (int i = 1; i <= 99; i++) {
                sceneNoArray.add(i);
            }
            ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sceneNoArray);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSceneNo = findViewById(R.id.t8);
            spinnerSceneNo.setAdapter(spinnerArrayAdapter);
            spinnerSceneNo.setOnItemSelectedListener(this);
            btnChooseScene = findViewById(R.id.x2);
            btnChooseScene.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The button only opens the spinner's dropdown; the scene switch happens in
                    // onItemSelected.
                    spinnerSceneNo.performClick();
                }
            });
            btnBrushColor = (Button) this.findViewById(R.id.w2);
            btnBrushColor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        // Color target 0 tells onColorSelected to apply the pick as the brush
                        // color, and the dialog starts from the current brush color. It is shown
                        // through the framework getFragmentManager because
                        // ColorPickerDialogFragment is an android.app.DialogFragment, unlike the
                        // support fragments used elsewhere.
                        DialogFragment newFragment = ColorPickerDialogFragment.newInstance(0, "Choose Brush Color", null, drawingView.getColor(), false);
                        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.p3);
                        newFragment.show(getFragmentManager(), "d");
                    } catch (Exception e) {
                        ErrorLogger.logError("DrawingActivity - btnBrushColor", e, true, true, true);
                    }
                }
            });
            btnDrawingHelp = (Button) this.findViewById(R.id.y2);
            btnDrawingHelp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    try {
                        mPanelDrawingHelp.setVisibility(View.VISIBLE);
                        mPanelDrawingHelp.bringToFront();
                        final ViewPager slider = (ViewPager) findViewById(R.id.of);
                        int[] imagesArray;
                        // The help images depend on where the toolbar sits, which is read from the
                        // scroll view's tag.
                        if (mStandAloneToolbarScroll.getTag() == "ALIGN_BOTTOM") {
                            imagesArray = new int[]{R.drawable.X3, R.drawable.Y3};
                        } else {
                            // TOP
                            imagesArray = new int[]{R.drawable.Z3, R.drawable.a4};
                        }
                        final ImageAdapter adapter = new ImageAdapter(DrawingActivity.this, imagesArray);
                        slider.setAdapter(adapter);
                        slider.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(final int pos, float positionOffset, int positionOffsetPixels) {
                                // Worked case with two help images: at pos 0, nextPos is 1, which
                                // is less than 2, so the dot indicator shows img[0]. Once the
                                // pager reports pos 1, nextPos is 2, equal to the count, and the
                                // panel is hidden, so reaching the last image dismisses help.
                                int nextPos = pos;
                                nextPos++;
                                try {
                                    if (nextPos < adapter.getCount()) {
                                        int[] img = {R.drawable.d8, R.drawable.e8, R.drawable.d8};
                                        ImageView dotNav = (ImageView) findViewById(R.id.D5);
                                        dotNav.setImageResource(img[pos]);
                                    } else {
                                        mPanelDrawingHelp.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.logError("DrawingActivity - action_drawing_help - onPageScrolled", e, true, true, true);
                                }
                            }
                            @Override
                            public void onPageSelected(int pos) {
                            }
                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                    } catch (Exception e) {
                        ErrorLogger.logError("DrawingActivity - action_drawing_help - onClick", e, true, true, true);
                    }
                }
            });
            mStandAloneToolbar = (Toolbar) findViewById(R.id.z8);
            mStandAloneToolbar.inflateMenu(R.menu.f);
            mStandAloneToolbarScroll = (HorizontalScrollView) findViewById(R.id.A8);
            mStandAloneToolbarScroll.setTag("ALIGN_BOTTOM");
            mStandAloneToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Each branch handles one toolbar item. The listener returns true on every
                    // path, so every click counts as consumed.
                    int menuItemId = item.getItemId();
                    if (menuItemId == R.id.e0) {
                        try {
                            FragmentManager fm = getSupportFragmentManager();
                            // Destructive actions only open a confirmation here. The reset itself
                            // runs from onConfirmationDialogOK when it matches the tag "Clear
                            // Scene".
                            ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
                            confirmationDialog.setTitleMessage("Clear Scene", "Are you sure you want to clear / reset this entire scene? This action cannot be undone later");
                            confirmationDialog.setCancelButtonVisibility(false);
                            confirmationDialog.show(fm, "Clear Scene");
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_clear", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.D0) {
                        undoLastDrawGroup();
                    } else if (menuItemId == R.id.w0) {
                        redoLastDrawGroup();
                    } else if (menuItemId == R.id.d0) {
                        showBrushSettings();
                    } else if (menuItemId == R.id.V) {
                        try {
                            // A failure in AppHelper.setup is only logged, so the color picker
                            // below still opens.
                            AppHelper.setup((DMSApplication) getApplication(), "Choose Background Color");
                        } catch (Exception ev) {
                            ErrorLogger.log("DrawingActivity - action_background_color - notifyCurrentScreen", StringUtils.getStackTrace(ev));
                        }
                        try {
                            // Target 1 sends the picked color to the current scene's background,
                            // and the dialog starts from that scene's stored color.
                            DialogFragment newFragment = ColorPickerDialogFragment.newInstance(1, "Choose background color", null, drawingView.getSceneBackgroundColor(drawingView.getCurrentSceneNo()), false);
                            newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.p3);
                            newFragment.show(getFragmentManager(), "d");
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_background_color - onClick", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.U) {
                        try {
                            AppHelper.setup((DMSApplication) getApplication(), "Choose Background Image");
                        } catch (Exception ev) {
                            ErrorLogger.log("DrawingActivity - action_background - notifyCurrentScreen", StringUtils.getStackTrace(ev));
                        }
                        try {
                            Intent gallery = new Intent(Intent.ACTION_PICK);
                            gallery.setType("image/*");
                            // The picked image comes back to onActivityResult under request code
                            // 0, which opens the cropper sized to the drawing view.
                            startActivityForResult(gallery, SELECT_BACKGROUND_IMAGE_ACTIVITY_REQUEST_CODE);
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_background - onClick", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.x0) {
                        try {
                            FragmentManager fm = getSupportFragmentManager();
                            ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
                            confirmationDialog.setTitleMessage("Remove Background Image", "Are you sure you want to remove this background image? This action cannot be undone later");
                            confirmationDialog.setCancelButtonVisibility(false);
                            // The tag "Remove Background Image" is matched in
                            // onConfirmationDialogOK, which calls clearBackgroundImage for the
                            // current scene.
                            confirmationDialog.show(fm, "Remove Background Image");
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_remove_background - onClick", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.z0) {
                        // "save_notify" saves and then shows a "Project saved" toast.
                        saveDrawing("save_notify");
                    } else if (menuItemId == R.id.S) {
                        showDrawText();
                    } else if (menuItemId == R.id.o0) {
                        try {
                            // Uses the same ceiling of 1000000 draw commands as text, image and
                            // emoji placement. At or above it, the gallery picker does not open
                            // and a warning appears instead.
                            if (drawingView.getDrawData().size() < 1000000) {
                                Intent gallery = new Intent(Intent.ACTION_PICK);
                                gallery.setType("image/*");
                                startActivityForResult(gallery, SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE);
                            } else {
                                ErrorLogger.showWarning("You have exceeded the maximum number of scene drawing actions! Undo some actions");
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_image - onClick", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.m0) {
                        showEmojis();
                    } else if (menuItemId == R.id.u0 || menuItemId == R.id.v0) {
                        // Two menu items share this branch. The save runs first, and
                        // SaveDrawingTask opens the preview when it finishes.
                        saveDrawing("preview");
                    } else if (menuItemId == R.id.k0) {
                        try {
                            RelativeLayout.LayoutParams layoutParams =
                                    (RelativeLayout.LayoutParams) mStandAloneToolbarScroll.getLayoutParams();
                            if (mStandAloneToolbarScroll.getTag() == "ALIGN_BOTTOM") {
                                // addRule(verb, 0) clears that rule, so the scroll view moves from
                                // the bottom edge to the top and the tag is flipped to match. The
                                // else branch does the reverse.
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                                mStandAloneToolbarScroll.setTag("ALIGN_TOP");
                            } else {
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                mStandAloneToolbarScroll.setTag("ALIGN_BOTTOM");
                            }
                            mStandAloneToolbarScroll.setLayoutParams(layoutParams);
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - action_drawing_reposition_toolbar", e, true, true, true);
                        }
                    } else if (menuItemId == R.id.T) {
                        // Sends this item through the same layered back handling as the system
                        // back button.
                        onBackPressed();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - setupScreenDimension", e, true, true, true);
        }
    }

    /**
     * Starts MainActivity, asks AdScheduler to show an ad, and then finishes this activity so it
     * does not stay on the task stack under MainActivity.
     */
    private void loadHomeActivity() {
        startActivity(new Intent(DrawingActivity.this, MainActivity.class));
        AdScheduler.showAd();
        finish();
    }
    /**
     * Undo and redo act only on draw groups in the current scene.
     */
    public void undoLastDrawGroup() {
        try {
            drawingView.undoLastDrawingGroup(drawingView.getCurrentSceneNo());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - undoLastDrawGroup", e, true, true, true);
        }
    }
    public void redoLastDrawGroup() {
        try {
            drawingView.redoLastDrawingGroup(drawingView.getCurrentSceneNo());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - redoLastDrawGroup", e, true, true, true);
        }
    }
    /**
     * Opens the fragment with the current brush size and color. onBrushSettingsOK applies only the
     * line thickness.
     */
    public void showBrushSettings() {
        try {
            mBrushSettingsFragment = BrushSettingsFragment.newInstance(
                    drawingView.getBrushSize(), drawingView.getColor());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mBrushSettingsFragment);
            ft.addToBackStack("BrushSettingsFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showBrushSettings", e, true, true, true);
        }
    }
    /**
     * Called from onSizeChanged when the launch intent asks to load a project, so it runs after
     * the drawing view has a size. A project with no name shows a toast and loads nothing.
     * Otherwise the scene settings go into the view first, then the project row and draw data go
     * to loadProjectData, and the spinner returns to position 0, which is scene 1.
     */
    public void loadProject(int intProjectID) {
        try {
            String projectName = dbAdapter.getProjectName(intProjectID);
            if (StringUtils.isNullOrEmpty(projectName)) {
                ErrorLogger.showToast("Project not found");
            } else {
                List<DrawCommand> drawData;
                List<SceneData> sceneData;
                int intBrushColor;
                sceneData = dbAdapter.getScenes(intProjectID);
                if (sceneData.size() > 0) {
                    for (SceneData scene : sceneData) {
                        drawingView.setSceneBackgroundColor(scene.sceneNo, scene.backgroundColor);
                        drawingView.setSceneBackgroundImage(scene.sceneNo, scene.backgroundImage);
                        // Only scene 1's background is copied into the background view, because
                        // loading ends with the spinner on scene 1.
                        if (scene.sceneNo == 1) {
                            drawingBackgroundView.setBackgroundColor(scene.backgroundColor);
                            drawingBackgroundView.setImageDrawable(drawingView.getSceneBackgroundDrawable(scene.sceneNo));
                        }
                    }
                }
                // proj.get(0) expects at least one project row. With none, the
                // IndexOutOfBoundsException is caught and logged, after the scene settings above
                // have already been applied.
                List<ProjectItem> proj = dbAdapter.getProject(intProjectID);
                drawData = dbAdapter.getDrawData(intProjectID);
                intBrushColor = 1;
                drawingView.loadProjectData(intProjectID, projectName, drawData,
                        intBrushColor, sceneData, proj.get(0));
                spinnerSceneNo.setSelection(0);
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - loadProject", e, true, true, true);
        }
    }
    /**
     * Stores the bitmap as <movies dir>/<project id>/.background_images/<scene no>.png; for
     * example, project 12 and scene 3 give .../12/.background_images/3.png. The PNG write is
     * posted, while the view and the database are updated right away below. The background view
     * shows the in-memory bitmap, so the display does not wait for the file.
     */
    public void setBackgroundImage(final Bitmap myBitmap) {
        try {
            final String imageNameWithPath = Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".background_images" + File.separator + drawingView.getCurrentSceneNo() + ".png";
            File file = new File(Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".background_images");
            if (file.exists() || file.mkdirs()) {
                // The action "setBackgroundImage" is non-empty, so it also starts a project save
                // through SaveDrawingTask, whose default branch removes the overlay.
                AddProgressOverlay("setBackgroundImage", 15000, false);
                new Handler().post(new Runnable() {
                    public void run() {
                        try {
                            try { // remove background image
                                // Deletes any existing file for this scene first. A failed delete
                                // is logged and the write still goes ahead.
                                FileUtils.delete(new File(imageNameWithPath));
                                ErrorLogger.log("DrawingActivity - setBackgroundImage", "Remove background image");
                            } catch (IOException e) {
                                ErrorLogger.logError("DrawingActivity - setBackgroundImage - Remove background image file error", e, true, true, true);
                            }
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(imageNameWithPath);
                                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                            } catch (Exception e) {
                                // Rethrown so the outer catch logs a create error. The outer
                                // finally removes the overlay whether or not the write succeeded.
                                throw new RuntimeException(e);
                            } finally {
                                try {
                                    if (out != null)
                                        out.close();
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - setBackgroundImage - Create background image file error", e, true, true, true);
                        } finally {
                            RemoveProgressOverlay();
                        }
                    }
                });
            }
            drawingView.setSceneBackgroundImage(drawingView.getCurrentSceneNo(), imageNameWithPath);
            drawingBackgroundView.setImageBitmap(myBitmap);
            // Scene rows are written as update-or-insert: an existing row for this project and
            // scene gets the new image path, and otherwise a row is inserted with the path and the
            // fixed color and pause values shown.
            List<SceneData> sceneData = dbAdapter.getScene(drawingView.getProjectID(), drawingView.getCurrentSceneNo());
            if (sceneData.size() > 0) {
                dbAdapter.updateSceneBackgroundImage(drawingView.getProjectID(), drawingView.getCurrentSceneNo(), imageNameWithPath);
            } else {
                dbAdapter.insertScene(drawingView.getProjectID(), drawingView.getCurrentSceneNo(), 16777215, imageNameWithPath, 0);
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - setBackgroundImage", e, true, true, true);
        }
    }
    /**
     * Resets the scene in the view and then queues a save. The save is posted, so it takes its
     * snapshot after this method returns, when the scene is already cleared. The scene's database
     * row is replaced by a delete and a fresh insert, and the current scene's background goes back
     * to no image on white.
     */
    public void clearScene(int sceneNo) {
        try {
            drawingView.resetScene(sceneNo);
            saveDrawing("save");
            dbAdapter.deleteScene(drawingView.getProjectID(), sceneNo);
            dbAdapter.insertScene(drawingView.getProjectID(), sceneNo, -1, "", 3);
            drawingView.setSceneBackgroundImage(drawingView.getCurrentSceneNo(), null);
            drawingView.setSceneBackgroundColor(drawingView.getCurrentSceneNo(), Color.WHITE);
            drawingBackgroundView.setBackgroundColor(Color.WHITE);
            drawingBackgroundView.setImageBitmap(null);
            drawingView.redrawScene(drawingView.getCurrentSceneNo());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - clearScene", e, true, true, true);
        }
    }
    /**
     * The database update and the view updates use the current scene number, and sceneNo only
     * picks the color the background view falls back to. The one caller here passes the current
     * scene, so both agree. The scene's stored color is left unchanged.
     */
    public void clearBackgroundImage(int sceneNo) {
        try {
            dbAdapter.updateSceneBackgroundImage(drawingView.getProjectID(), drawingView.getCurrentSceneNo(), "");
            drawingView.setSceneBackgroundImage(drawingView.getCurrentSceneNo(), null);
            drawingBackgroundView.setBackgroundColor(drawingView.getSceneBackgroundColor(sceneNo));
            drawingBackgroundView.setImageBitmap(null);
            drawingView.redrawScene(drawingView.getCurrentSceneNo());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - clearBackgroundImage", e, true, true, true);
        }
    }
    /**
     * Shows the overlay with no ad flag and a timeout of -1. The action string becomes
     * SaveDrawingTask's save method.
     */
    public void saveDrawing(String saveMethod) {
        try {
            AddProgressOverlay(saveMethod, -1, false);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - saveDrawing", e, true, true, true);
        }
    }
    /**
     * Needs at least one draw command, and otherwise shows "Draw something first". When the
     * project row is missing, the preview gets no music or recording, a start and end of -1,
     * volumes of 100 and a playback speed of 2.
     */
    public void showDrawingPreview() {
        try {
            List<DrawCommand> drawData = drawingView.getDrawData();
            if (drawData.size() > 0) {
                mDrawingPreviewFragment = new DrawingPreviewFragment();
                List<ProjectItem> proj = dbAdapter.getProject(drawingView.getProjectID());
                String musicFileName = "";
                float musicStart = -1.0f;
                float musicEnd = -1.0f;
                int musicVolume = 100;
                int recordingVolume = 100;
                int playBackSpeed = 2;
                String recordingFileName = "";
                if (proj.size() > 0) {
                    musicFileName = proj.get(0).musicFile;
                    musicStart = proj.get(0).musicStart;
                    musicEnd = proj.get(0).musicEnd;
                    musicVolume = proj.get(0).musicVolume;
                    recordingFileName = proj.get(0).recordingFile;
                    recordingVolume = proj.get(0).recordingVolume;
                    playBackSpeed = proj.get(0).playbackSpeed;
                }
                // Scene rows are reread from the database so that pause intervals saved earlier
                // reach the preview along with the view's background images and colors.
                List<SceneData> sceneData = dbAdapter.getScenes(drawingView.getProjectID());
                mDrawingPreviewFragment.setPreviewData(drawData, sceneData,
                        drawingView.getBackgroundImages(), drawingView.getBackgroundColors(), musicFileName, musicStart, musicEnd, musicVolume, recordingFileName, recordingVolume, Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID(), playBackSpeed, drawingView.getProjectDimension());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.Y3, mDrawingPreviewFragment);
                ft.addToBackStack("DrawingPreviewFragment");
                ft.commitAllowingStateLoss();
            } else {
                ErrorLogger.showToast("Draw something first");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showDrawingPreview", e, true, true, true);
        }
    }
    /**
     * Queues a plain save and opens the export settings screen in one posted step. saveDrawing
     * posts its own overlay and save task, so they run on a later looper pass than this runnable.
     */
    public void showExportToVideo() {
        new Handler().post(new Runnable() {
            public void run() {
                try {
                    saveDrawing("save");
                    mExportSettingsFragment = new ExportSettingsFragment();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.Y3, mExportSettingsFragment);
                    ft.addToBackStack("ExportSettingsFragment");
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    ErrorLogger.logError("DrawingActivity - showExportToVideo", e, true, true, true);
                }
            }
        });
    }
    /**
     * Called with a start and end of -1 for a file just picked from the music chooser, or with the
     * stored range when the preview asks for a crop.
     */
    public void showMusicCropper(String musicFileName, float startTime, float endTime) {
        try {
            mWaveformFragment = new WaveformFragment();
            mWaveformFragment.setFileName(musicFileName);
            mWaveformFragment.setMusicStart(startTime);
            mWaveformFragment.setMusicEnd(endTime);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mWaveformFragment);
            ft.addToBackStack("WaveformFragment");
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showMusicCropper", e, true, true, true);
        }
    }
    public void showDrawText() {
        try {
            // The ceiling is 1000000 draw commands. At or above it, a warning shows instead of the
            // text fragment.
            if (drawingView.getDrawData().size() < 1000000) {
                mDrawTextFragment = DrawTextFragment.newInstance(drawingView.getColor(), drawingView.getProjectDimension());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.Y3, mDrawTextFragment);
                ft.addToBackStack("DrawTextFragment");
                ft.commitAllowingStateLoss();
            } else {
                ErrorLogger.showWarning("You have exceeded the maximum number of scene drawing actions! Undo some actions");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showDrawText", e, true, true, true);
        }
    }
    /**
     * Serves both cropped foreground images and emoji. The bitmap is handed to the placement
     * fragment, which reports back through onDrawImageFinished or onDrawImageCancel.
     */
    public void showDrawImage(Bitmap bitmap) {
        try {
            if (drawingView.getDrawData().size() < 1000000) {
                mDrawImageFragment = DrawImageFragment.newInstance(drawingView.getProjectDimension());
                ((DrawImageFragment) mDrawImageFragment).SetImage(bitmap);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.Y3, mDrawImageFragment);
                ft.addToBackStack("DrawImageFragment");
                ft.commitAllowingStateLoss();
            } else {
                ErrorLogger.showWarning("You have exceeded the maximum number of scene drawing actions! Undo some actions");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showDrawImage", e, true, true, true);
        }
    }
    public void showEmojis() {
        try {
            if (drawingView.getDrawData().size() < 1000000) {
                mDrawEmojiFragment = DrawEmojiFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.Y3, mDrawEmojiFragment);
                ft.addToBackStack("DrawEmojiFragment");
                ft.commitAllowingStateLoss();
            } else {
                ErrorLogger.showWarning("You have exceeded the maximum number of scene drawing actions! Undo some actions");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - showEmojis", e, true, true, true);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        Cursor cursor = null;
        switch (requestCode) {
            case SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedImage = intent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // If the query returns null, moveToFirst throws. The catch logs it, and
                        // the finally block skips close because the cursor is null.
                        cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor.moveToFirst()) {
                            String fullPhotoUrl = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            mImageCropper = ImageCropperFragment.newInstance(fullPhotoUrl, ImageCropperFragment.ImageType.FOREGROUND_IMAGE, 0, 0);

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.Y3, mImageCropper);
                            ft.addToBackStack("ImageCropperFragment_Foreground");
                            ft.commitAllowingStateLoss();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError("Drawing Activity - onActivityResult - SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE", e, true, true, true);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                ErrorLogger.log("Drawing Activity - onActivityResult - SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE", StringUtils.getStackTrace(e));
                            }
                        }
                    }
                }
                break;
            }
            case SELECT_BACKGROUND_IMAGE_ACTIVITY_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri selectedImage = intent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        if (cursor.moveToFirst()) {
                            String fullPhotoUrl = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            // Background crops receive the drawing view's pixel size as it is at
                            // this moment.
                            mImageCropper = ImageCropperFragment.newInstance(fullPhotoUrl, ImageCropperFragment.ImageType.BACKGROUND_IMAGE, drawingView.getWidth(), drawingView.getHeight());

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.Y3, mImageCropper);
                            ft.addToBackStack("ImageCropperFragment_Background");
                            ft.commitAllowingStateLoss();
                        }
                    } catch (Exception e) {
                        ErrorLogger.logError("Drawing Activity - onActivityResult - SELECT_BACKGROUND_IMAGE_ACTIVITY_REQUEST_CODE", e, true, true, true);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (Exception e) {
                                ErrorLogger.log("Drawing Activity - onActivityResult - SELECT_BACKGROUND_IMAGE_ACTIVITY_REQUEST_CODE", StringUtils.getStackTrace(e));
                            }
                        }
                    }
                }
                break;
            }
            case MUSIC_FILECHOOSER: {
                if (resultCode == RESULT_OK) {
                    try {
                        String tempPath = FileCopier.getPath(
                                this, intent.getData());
                        ErrorLogger.log("Drawing Activity - onActivityResult - Music File: ", tempPath);
                        showMusicCropper(tempPath, -1f, -1f);
                    } catch (Exception e) {
                        ErrorLogger.logError("Drawing Activity - onActivityResult - SELECT_FOREGROUND_IMAGE_ACTIVITY_REQUEST_CODE", e, true, true, true);
                    }
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Follows the same path as saveDrawing but with the ad flags on. SaveDrawingTask's export
     * branch starts generation and leaves the overlay up for MainDrawingView's finish callbacks.
     */
    public void exportToVideo(String saveMethod) {
        try {
            AddProgressOverlay(saveMethod, -1, true);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - exportToVideo", e, true, true, true);
        }
    }
    @Override
    public void onClick(View v) {
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.b, menu);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreateOptionsMenu", e, true, true, true);
            return false;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            dbAdapter.close();
            drawingView.releaseReferences();
            mDrawingViewContainer = null;
            dbAdapter = null;
            mStandAloneToolbar = null;
            mStandAloneToolbarScroll = null;
            drawingView = null;
            drawingViewLayout = null;
            mDrawingPreviewFragment = null;
            mBrushSettingsFragment = null;
            mWaveformFragment = null;
            drawingBackgroundView = null;
            btnBrushColor = null;
            btnDrawingHelp = null;
            btnChooseScene = null;
            spinnerSceneNo = null;
            mPanelDrawingHelp = null;
            mProgressOverlayFragment = null;
            mVideoShareFragment = null;
            mImageCropper = null;
            mExportSettingsFragment = null;
            mDrawTextFragment = null;
            mDrawImageFragment = null;
            mAdLodingFragment = null;
            mDrawEmojiFragment = null;
            sceneNoArray = null;
        } catch (Exception e) {
        }
    }
    @Override
    public void onProgressOverlayTimeout(ProgressOverlayFragment fragment) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.log("DrawingActivity - onProgressOverlayTimeout", StringUtils.getStackTrace(e));
        }
    }
    @Override
    public void onProgressOverlayCancel(ProgressOverlayFragment fragment) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
            confirmationDialog.setTitleMessage("Cancel Export", "Are you sure you want to cancel this video export?");
            confirmationDialog.setCancelButtonVisibility(false);
            confirmationDialog.show(fm, "Cancel Export");
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onProgressOverlayCancel", e, true, true, true);
        }
    }
    @Override
    public void onSizeChanged() {
        try {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Boolean LoadProject = extras.getBoolean("LoadProject");
                int intProjectID = extras.getInt("ProjectID");
                if (LoadProject) {
                    loadProject(intProjectID);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onSizeChanged", e, true, true, true);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dbAdapter = new DBAdapter();
            mDrawingViewContainer = (RelativeLayout) this.findViewById(R.id.Y3);
            setupAdvertisingListeners();
            setupDrawingScreen();
            setupToolbarAndMenuActions();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreate", e, true, true, true);
        }
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Spinner items are the Integers 1 to 99, parsed back from their text, so position 4
            // gives scene 5. The view then switches scene, the background view takes that scene's
            // color and image, and the scene is redrawn.
            Integer spinnerValue = Integer.parseInt(parent.getItemAtPosition(position).toString());
            drawingView.setCurrentSceneNo(spinnerValue);
            drawingBackgroundView.setBackgroundColor(drawingView.getSceneBackgroundColor(spinnerValue));
            drawingBackgroundView.setImageDrawable(drawingView.getSceneBackgroundDrawable(spinnerValue));
            drawingView.redrawScene(spinnerValue);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onItemSelected", e, true, true, true);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    @Override
    public void onColorSelected(int curColorTarget, int selectedColor) {
        try {
            if (curColorTarget == 0) {
                // The view takes the brush color as a hex string built by colorToHexString, while
                // the button takes the raw int.
                drawingView.setColor(colorToHexString(selectedColor));
                btnBrushColor.setBackgroundColor(selectedColor);
            } else if (curColorTarget == 1) {
                drawingView.setSceneBackgroundColor(drawingView.getCurrentSceneNo(), selectedColor);
                drawingBackgroundView.setBackgroundColor(selectedColor);
                // The background color is saved at once, using the same update-or-insert pattern
                // as background images.
                List<SceneData> sceneData = dbAdapter.getScene(drawingView.getProjectID(), drawingView.getCurrentSceneNo());
                if (sceneData.size() > 0) {
                    dbAdapter.updateSceneBackgroundColor(drawingView.getProjectID(), drawingView.getCurrentSceneNo(), selectedColor);
                } else {
                    dbAdapter.insertScene(drawingView.getProjectID(), drawingView.getCurrentSceneNo(), selectedColor, "", 0);
                }
            } else if (curColorTarget == 2) { // Draw text color
                if (mDrawTextFragment != null) {
                    ((DrawTextFragment) mDrawTextFragment).drawTextSetColor(selectedColor);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onColorSelected", e, true, true, true);
        }
    }
    /**
     * %06X pads to at least six hex digits and prints a negative int as its unsigned 32-bit value.
     * So 0x00FF8800 gives "#FF8800", while an opaque 0xFFFF0000 gives "#FFFF0000" with the alpha
     * byte kept.
     */
    private static String colorToHexString(int color) {
        return String.format("#%06X", color);
    }
    @Override
    protected void onPause() {
        super.onPause();
        mInBackground = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        mInBackground = false;
    }
    @Override
    public void onDrawingPreviewSaveChangesCancel() {
        try {
            CloseDrawingPreview();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesCancel", e, true, true, true);
        }
    }
    /**
     * Applies the preview's edits. The work is posted first and the overlay after it, so the
     * overlay's save stores the edited draw data. The overlay is removed in the finally block
     * whether or not the writes succeed.
     */
    @Override
    public void onDrawingPreviewSaveChangesOK(List<SceneData> changedSceneData, List<SceneData> sceneData, List<DrawCommand> finalDrawData, final String musicFileName, final float musicStart, final float musicEnd, final int musicVolume, final String recordingFileName, final int recordingVolume, final int playbackSpeed) {
        try {
            // The preview is closed before anything is applied, and the edits are posted so they
            // run on a later looper pass.
            CloseDrawingPreview();
            new Handler().post(new Runnable() {
                public void run() {
                    try {
                        String recordingFileNameLocal = recordingFileName;
                        // Handles the recording path. A path already under the project's
                        // .recording folder is kept as it is. Any other non-empty path is copied
                        // in as recording.3gp after the old 3gp files there are deleted. "-1"
                        // deletes those files and ends as an empty path. For example, a file
                        // outside the folder becomes <movies dir>/<id>/.recording/recording.3gp.
                        if (!StringUtils.isNullOrEmpty(recordingFileNameLocal)) {
                            if (!recordingFileNameLocal.contains(File.separator + ".recording" + File.separator) || recordingFileNameLocal.equals("-1")) {
                                try { // remove recording files
                                    File file = new File(Constants.getMoviesDirectory(DrawingActivity.this) + File.separator + drawingView.getProjectID() + File.separator + ".recording");
                                    if (file.exists() || file.mkdirs()) {
                                        try { // remove recording 3gp file
                                            FileUtils.deleteByExtension(new File(Constants.getMoviesDirectory(DrawingActivity.this) + File.separator + drawingView.getProjectID() + File.separator + ".recording"), "3gp");
                                            ErrorLogger.log("DrawingActivity - onDrawingPreviewSaveChangesOK", "Remove 3gp files");
                                        } catch (IOException e) {
                                            ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesOK - Remove 3gp files error", e, true, true, true);
                                        }
                                    }
                                    if (!recordingFileNameLocal.equals("-1")) {
                                        // copy recorded file
                                        FileCopier.copyFile(recordingFileNameLocal, Constants.getMoviesDirectory(DrawingActivity.this) + File.separator + drawingView.getProjectID() + File.separator + ".recording" + File.separator + "recording.3gp");
                                        recordingFileNameLocal = Constants.getMoviesDirectory(DrawingActivity.this) + File.separator + drawingView.getProjectID() + File.separator + ".recording" + File.separator + "recording.3gp";
                                    } else {
                                        recordingFileNameLocal = "";
                                    }
                                } catch (Exception e) {
                                    // If the copy throws, recordingFileNameLocal still holds the
                                    // original path, and that path is what gets stored below.
                                    ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesOK - copy 3gp file error", e, true, true, true);
                                }
                            }
                        }
                        final List<SceneData> existingSceneData = dbAdapter.getScenes(drawingView.getProjectID());
                        // Only the changed scenes are written. A scene already in the database
                        // gets its pause interval updated, and a missing one is inserted with that
                        // interval and the fixed color and image values.
                        for (SceneData sitem : changedSceneData) {
                            Boolean bFound = false;
                            for (SceneData dbSceneData : existingSceneData) {
                                if (sitem.sceneNo == dbSceneData.sceneNo) {
                                    dbAdapter.updateScenePauseInterval(drawingView.getProjectID(), sitem.sceneNo, sitem.pauseInterval);
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound) {
                                dbAdapter.insertScene(drawingView.getProjectID(), sitem.sceneNo, -1, "", sitem.pauseInterval);
                            }
                        }
                        dbAdapter.updateProjectMusic(drawingView.getProjectID(), musicFileName, musicStart, musicEnd, musicVolume, recordingFileNameLocal, recordingVolume);
                        dbAdapter.updateProjectPlaybackSpeed(drawingView.getProjectID(), playbackSpeed);
                        // The view state is replaced only after the database writes. A failure
                        // above skips these calls and leaves the view on its previous data.
                        drawingView.setDrawData(finalDrawData);
                        drawingView.setSceneData(sceneData);
                        drawingView.setProjData(new ProjectItem(drawingView.getProjectID(), drawingView.getProjectName(), musicFileName, musicStart, musicEnd, musicVolume, recordingFileNameLocal, recordingVolume, playbackSpeed, drawingView.getProjectDimension()));
                    } catch (Exception e) {
                        ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesOK - runnable", e, true, true, true);
                    } finally {
                        RemoveProgressOverlay();
                    }
                }
            });
            AddProgressOverlay("onDrawingPreviewSaveChangesOK", 15000, false);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesOK", e, true, true, true);
        }
    }
    /**
     * Ordering relies on the main looper running posts first-in, first-out. The queue runs the
     * database and view update, then the save-changes overlay, then the export settings screen,
     * whose saveDrawing posts its own overlay and save. So the export save snapshots the edited
     * draw data.
     */
    @Override
    public void onDrawingPreviewSaveChangesExportOK(List<SceneData> changedSceneData, List<SceneData> sceneData, List<DrawCommand> finalDrawData, final String musicFileName, final float musicStart, final float musicEnd, final int musicVolume, final String recordingFileName, final int recordingVolume, final int playbackSpeed) {
        try {
            onDrawingPreviewSaveChangesOK(changedSceneData, sceneData, finalDrawData, musicFileName, musicStart, musicEnd, musicVolume, recordingFileName, recordingVolume, playbackSpeed);
            showExportToVideo();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawingPreviewSaveChangesExportOK", e, true, true, true);
        }
    }
    @Override
    public void onDrawingPreviewShowProgressOverlay() {
        // The non-empty action also starts a project save, and SaveDrawingTask removes this
        // overlay when it finishes unless the preview hides it first.
        AddProgressOverlay("onDrawingPreviewShowProgressOverlay", 15000, false);
    }
    @Override
    public void onDrawingPreviewCropMusic(String musicFileName, float musicStart, float musicEnd) {
        try {
            showMusicCropper(musicFileName, musicStart, musicEnd);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawingPreviewCropMusic", e, true, true, true);
        }
    }
    @Override
    public void onDrawingPreviewHideProgressOverlay() {
        RemoveProgressOverlay();
    }
    @Override
    public void onBrushSettingsCancel() {
        try {
            CloseBrushSettings();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onBrushSettingsCancel", e, true, true, true);
        }
    }
    @Override
    public void onBrushSettingsOK(float lineThickness) {
        try {
            drawingView.setBrushSize(lineThickness);
            CloseBrushSettings();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onBrushSettingsOK", e, true, true, true);
        }
    }
    @Override
    public void onImageCropped(Bitmap bmap) {
        try {
            if (mImageCropper != null) {
                PopBackStack();
                ImageCropperFragment.ImageType imageType = ((ImageCropperFragment) mImageCropper).ImageTypeAction;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(mImageCropper);
                ft.commitAllowingStateLoss();
                if (imageType == ImageCropperFragment.ImageType.BACKGROUND_IMAGE) {
                    setBackgroundImage(bmap);
                } else if (imageType == ImageCropperFragment.ImageType.FOREGROUND_IMAGE) {
                    showDrawImage(bmap);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onImageCropped", e, true, true, true);
        }
    }
    @Override
    public void onWaveformCropOK(String FileName, float startTime, float endTime) {
        try {
            CloseMusicCropper();
            // Forwarded only when a preview exists; the cropper opened from the preview comes
            // through onDrawingPreviewCropMusic.
            if (mDrawingPreviewFragment != null) {
                mDrawingPreviewFragment.SetMusic(FileName, startTime, endTime, false);
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onWaveformCropOK", e, true, true, true);
        }
    }
    @Override
    public void onWaveformCropCancel() {
        try {
            CloseMusicCropper();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onWaveformCropCancel", e, true, true, true);
        }
    }
    @Override
    public void onFreeExportClick(int videoQuality) {
        try {
            Log.d("##################################### ", "DEEBUG 0");
            isFreeExport = true;
            // The quality has to be stored before exportToVideo, because
            // SaveDrawingTask.onPostExecute reads curVideoQuality once the save finishes.
            curVideoQuality = videoQuality;
            try {
                Log.d("##################################### ", "DEEBUG 1");
                exportToVideo("export_free");
                Log.d("##################################### ", "DEEBUG 2");
            } catch (Exception e) {
                Log.d("##################################### ", "DEEBUG 3");
                exportToVideo("export_free");
                Log.d("##################################### ", "DEEBUG 4");
                ErrorLogger.log("DrawingActivity - onFreeExportClick - advert", StringUtils.getStackTrace(e));
            }
            Log.d("##################################### ", "DEEBUG 5");
        } catch (Exception e) {
            Log.d("##################################### ", "DEEBUG 6");
            ErrorLogger.logError("DrawingActivity - onFreeExportClick", e, true, true, true);
        }
        Log.d("##################################### ", "DEEBUG 7");
    }
    @Override
    public void onAdvertExportClick(int videoQuality) {
        try {
            isFreeExport = false;
            curVideoQuality = videoQuality;
            if (!pollAvailable) {
                ErrorLogger.showWarning("Sorry no advert available at this time, please try again later");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onAdvertExportClick", e, true, true, true);
        }
    }
    @Override
    public void onFullExportClick(int videoQuality) {
        try {
            curVideoQuality = videoQuality;
            exportToVideo("export_full");
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onFullExportClick", e, true, true, true);
        }
    }
    @Override
    public void onVideoBackClick() {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mVideoShareFragment);
            ft.commitAllowingStateLoss();
            if (mExportSettingsFragment != null) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                mExportSettingsFragment = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onVideoBackClick", e, true, true, true);
        }
    }
    @Override
    public void onVideoHomeClick() {
        try {
            loadHomeActivity();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onVideoHomeClick", e, true, true, true);
        }
    }
    @Override
    public void onCreateDrawTextFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreateDrawTextFragment", e, true, true, true);
        }
    }
    @Override
    public void onDestroyDrawTextFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDestroyDrawTextFragment", e, true, true, true);
        }
    }
    @Override
    public void onCreateDrawImageFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreateDrawImageFragment", e, true, true, true);
        }
    }
    @Override
    public void onDestroyDrawImageFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDestroyDrawImageFragment", e, true, true, true);
        }
    }
    @Override
    public void onCreateVideoShareFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreateVideoShareFragment", e, true, true, true);
        }
    }
    @Override
    public void onDestroyVideoShareFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDestroyVideoShareFragment", e, true, true, true);
        }
    }
    @Override
    public void onCreateBrushSettingsFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onCreateBrushSettingsFragment", e, true, true, true);
        }
    }
    @Override
    public void onDestroyBrushSettingsFragment() {
        try {
            mStandAloneToolbar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDestroyBrushSettingsFragment", e, true, true, true);
        }
    }
    @Override
    public void onDrawTextFinished(final String drawText, final int x, final int y, final float fontSize, final float angle, final int width, final int height, final int color, final String fontName) {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawTextFragment);
            ft.commitAllowingStateLoss();
            if (drawingView.drawText(this, DMSApplication.getInstance(), drawText, x, y, fontSize, angle, width, height, color, fontName)) {
                // submit drawCommand
                drawingView.setCurrentGroupNo(drawingView.getCurrentGroupNo() + 1);
                drawingView.setCurrentSeqNo(drawingView.getCurrentSeqNo() + 1);
                drawingView.addDrawCommand(new DrawCommand(drawingView.getProjectID(), (byte) 4, x, y, color, drawText, fontSize, fontName, angle, width, height, drawingView.getCurrentSceneNo(), drawingView.getCurrentGroupNo(), drawingView.getCurrentSeqNo(), 0));
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawTextFinished", e, true, true, true);
        }
    }
    @Override
    public void onDrawTextCancel() {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawTextFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawTextCancel", e, true, true, true);
        }
    }
    @Override
    public void onDrawImageFinished(final Bitmap bmap, final int x, final int y, final float rotation, final int width, final int height) {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawImageFragment);
            ft.commitAllowingStateLoss();
            // The group and sequence numbers advance before the file name is built, so the image
            // takes the new sequence number: sequence 7 becomes 8 and the file is
            // .foreground_images/8.png.
            drawingView.setCurrentGroupNo(drawingView.getCurrentGroupNo() + 1);
            drawingView.setCurrentSeqNo(drawingView.getCurrentSeqNo() + 1);
            final String imageNameWithPath = Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".foreground_images" + File.separator + drawingView.getCurrentSeqNo() + ".png";
            File file = new File(Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".foreground_images");
            // Inside an existing or newly created folder, any file with this name is deleted
            // first. The PNG write, drawImage and addDrawCommand then run in a posted runnable,
            // and the command is added only if drawImage succeeds.
            if (file.exists() || file.mkdirs()) {
                try { // remove foreground image
                    FileUtils.delete(new File(imageNameWithPath));
                    ErrorLogger.log("DrawingActivity - onDrawImageFinished", "Remove foreground images");
                } catch (IOException e) {
                    ErrorLogger.logError("DrawingActivity - onDrawImageFinished - Remove foreground images", e, true, true, true);
                }
                // The action "DrawImage" also starts a project save through SaveDrawingTask. The
                // posted runnable's finally block removes the overlay as well.
                AddProgressOverlay("DrawImage", 15000, false);
                new Handler().post(new Runnable() {
                    public void run() {
                        try {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(imageNameWithPath);
                                bmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                            } catch (Exception e) {
                                ErrorLogger.logError("DrawingActivity - SaveDrawingAsync - onPostExecute - drawingView.generateCoverImage FileOutputStream error", e, true, true, true);
                            } finally {
                                try {
                                    if (out != null)
                                        out.close();
                                } catch (Exception e) {
                                }
                            }
                            if (drawingView.drawImage(DrawingActivity.this, imageNameWithPath, x, y, rotation, width, height)) {
                                drawingView.addDrawCommand(new DrawCommand(drawingView.getProjectID(), (byte) 5, x, y, imageNameWithPath, rotation, width, height, drawingView.getCurrentSceneNo(), drawingView.getCurrentGroupNo(), drawingView.getCurrentSeqNo(), 0));
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError("DrawingActivity - onDrawImageFinished - Create draw image file error", e, true, true, true);
                        } finally {
                            ErrorLogger.log("DrawingActivity - onDrawImageFinished", "RemoveProgressOverlay");
                            RemoveProgressOverlay();
                        }
                    }
                });
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawImageFinished", e, true, true, true);
        }
    }
    @Override
    public void onDrawImageCancel() {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawImageFragment);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onDrawImageCancel", e, true, true, true);
        }
    }
    @Override
    public void onConfirmationDialogOK(String fragmentTag, List<Object> objList) {
        try {
            if ("Save Changes".equals(fragmentTag)) {
                saveDrawing("save_exit");
            } else if ("Clear Scene".equals(fragmentTag)) {
                clearScene(drawingView.getCurrentSceneNo());
            } else if ("Remove Background Image".equals(fragmentTag)) {
                clearBackgroundImage(drawingView.getCurrentSceneNo());
            } else if ("Leave Video View".equals(fragmentTag)) {
                onVideoBackClick();
            } else if ("Back to Home".equals(fragmentTag)) {
                onVideoHomeClick();
            } else if ("Cancel Export".equals(fragmentTag)) {
                try {
                    // Removes the overlay, tells the view to stop the export, and cancels its
                    // frame generation task with interruption allowed if one exists.
                    RemoveProgressOverlay();
                    drawingView.cancelExport();
                    AsyncTask at = drawingView.getGenerateFramesAsyncTask();
                    if (at != null) {
                        at.cancel(true);
                    }
                } catch (Exception e) {
                    ErrorLogger.logError("DrawingActivity - onConfirmationDialogOK - CANCEL_EXPORT_TITLE", e, true, true, true);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onConfirmationDialogOK", e, true, true, true);
        }
    }
    @Override
    public void onConfirmationDialogCancel(String fragmentTag) {
        try {
            if ("Save Changes".equals(fragmentTag)) {
                loadHomeActivity();
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onConfirmationDialogCancel", e, true, true, true);
        }
    }
    @Override
    public void onBackPressed() {
        try {
            if (mPanelDrawingHelp.getVisibility() == View.VISIBLE) {
                mPanelDrawingHelp.setVisibility(View.GONE);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                FragmentManager fm = getSupportFragmentManager();
                ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
                confirmationDialog.setTitleMessage("Save Changes", "Do you want to save your changes before leaving?");
                confirmationDialog.show(fm, "Save Changes");
            }
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onBackPressed", e, true, true, true);
        }
    }
    @Override
    public void onMainDrawingViewCreateVideoSegmentFinish() {
    }
    @Override
    public void onMainDrawingViewMergeAudioFilesFinish() {
    }
    @Override
    public void onMainDrawingViewDecreaseAudioFinish() {
    }
    @Override
    public void onMainDrawingViewMergeVideoAudioFinish() {
        try {
            RemoveProgressOverlay();
            // show social options
            mVideoShareFragment = VideoShareFragment.newInstance(
                    drawingView.getProjectID(), drawingView.getProjectName(),
                    Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".video" + File.separator + "out_merged_recording.mp4");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mVideoShareFragment);
            ft.commitAllowingStateLoss();
            DisplayExportCompleteNotification();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onMainDrawingViewMergeVideoAudioFinish", e, true, true, true);
        }
    }
    @Override
    public void onMainDrawingViewConcatVideoFinish() {
        try {
            RemoveProgressOverlay();
            // show social options
            mVideoShareFragment = VideoShareFragment.newInstance(
                    drawingView.getProjectID(), drawingView.getProjectName(),
                    Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".video" + File.separator + "out.mp4");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mVideoShareFragment);
            ft.commitAllowingStateLoss();
            DisplayExportCompleteNotification();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onMainDrawingViewConcatVideoFinish", e, true, true, true);
        }
    }
    @Override
    public void onMainDrawingViewCreateVideoFinish() {
        try {
            RemoveProgressOverlay();
            // show social options
            mVideoShareFragment = VideoShareFragment.newInstance(
                    drawingView.getProjectID(), drawingView.getProjectName(),
                    Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".video" + File.separator + "out.mp4");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mVideoShareFragment);
            ft.commitAllowingStateLoss();
            DisplayExportCompleteNotification();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onMainDrawingViewCreateVideoFinish", e, true, true, true);
        }
    }
    @Override
    public void onMainDrawingViewMergeVideoAudioFromLibraryFinish() {
        try {
            RemoveProgressOverlay();
            // show social options
            mVideoShareFragment = VideoShareFragment.newInstance(
                    drawingView.getProjectID(), drawingView.getProjectName(),
                    Constants.getMoviesDirectory(this) + File.separator + drawingView.getProjectID() + File.separator + ".video" + File.separator + "out_merged.mp4");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.Y3, mVideoShareFragment);
            ft.commitAllowingStateLoss();
            DisplayExportCompleteNotification();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onMainDrawingViewMergeVideoAudioFromLibraryFinish", e, true, true, true);
        }
    }
    @Override
    public void onMainDrawingViewUpdateConversionStatus(String labelText) {
        try {
            updateProgressStatusLabel(labelText);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onMainDrawingViewUpdateConversionStatus", e, true, true, true);
        }
    }
    @Override
    public void onDialogDismissed(int dialogId) {
    }
    @Override
    public void onUpgradeClick() {
    }
    @Override
    public void onFontDialogLoading() {
        try {
            AddProgressOverlay("onFontDialogLoading", 15000, false);
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onFontDialogLoading", e, true, true, true);
        }
    }
    @Override
    public void onFontDialogShown() {
        try {
            RemoveProgressOverlay();
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onFontDialogShown", e, true, true, true);
        }
    }
    @Override
    public void onFontSelected(FontPickerDialogFragment fontPickerDialogFragment) {
        try {
            ((DrawTextFragment) mDrawTextFragment).drawTextSetFont(fontPickerDialogFragment.getSelectedFont());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - onFontSelected", e, true, true, true);
        }
    }

    @Override
    public void OnDrawEmojiSelect(BitmapEntry bmpEntry) {
        try {
            PopBackStack();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mDrawEmojiFragment);
            ft.commitAllowingStateLoss();
            showDrawImage(bmpEntry.getBitmap());
        } catch (Exception e) {
            ErrorLogger.logError("DrawingActivity - OnDrawEmojiSelect", e, true, true, true);
        }
    }
}
