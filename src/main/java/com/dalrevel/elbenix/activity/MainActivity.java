/*
 * Runs the app's home screen. A side menu and a toolbar swap screens in and out of one content
 * frame as fragments: the project list, the new-project or rename form, web pages, the gallery and
 * the about page. Each back-stack entry's name is also the toolbar title to restore when it is
 * popped. Setup waits until the runtime permissions are granted; it then creates the data folder,
 * opens the project database, builds the menu and shows the project list. As listener for its
 * fragments and adapters, the activity confirms and performs project deletion, inserts or renames
 * projects from the form, opens projects in the drawing screen and shows exported videos.
 */
package com.dalrevel.elbenix.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrevel.elbenix.R;
import com.dalrevel.elbenix.adapter.DBAdapter;
import com.dalrevel.elbenix.adapter.GalleryListAdapter;
import com.dalrevel.elbenix.adapter.ProjectListAdapter;
import com.dalrevel.elbenix.caramel.AdScheduler;
import com.dalrevel.elbenix.fragment.AboutFragment;
import com.dalrevel.elbenix.fragment.ConfirmationDialogFragment;
import com.dalrevel.elbenix.fragment.DrawingPropertiesFragment;
import com.dalrevel.elbenix.fragment.GalleryFragment;
import com.dalrevel.elbenix.fragment.HomeFragment;
import com.dalrevel.elbenix.fragment.ProgressOverlayFragment;
import com.dalrevel.elbenix.fragment.VideoShareFragment;
import com.dalrevel.elbenix.fragment.WebViewFragment;
import com.dalrevel.elbenix.util.BillingInventory;
import com.dalrevel.elbenix.util.BitmapUtils;
import com.dalrevel.elbenix.util.Constants;
import com.dalrevel.elbenix.util.ErrorLogger;
import com.dalrevel.elbenix.util.FileUtils;
import com.dalrevel.elbenix.util.OrientationUtils;
import com.dalrevel.elbenix.util.StringUtils;
import com.dalrevel.elbenix.util.VideoAudioHelper;
import com.dalrevel.elbenix.view.ResideMenu.ResideMenu;
import com.dalrevel.elbenix.view.ResideMenu.ResideMenuItem;

import app.data.Metadata;
import app.data.ProjectItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragments and adapters named here call back into this activity, so all their actions meet in
 * this class.
 */
public class MainActivity extends AppCompatActivity implements HomeFragment.NewProjectListener,
        DrawingPropertiesFragment.DrawingPropertiesListener,
        ProjectListAdapter.ProjectActionListener,
        ConfirmationDialogFragment.ConfirmationDialogListener,
        VideoShareFragment.VideoShareFragmentListener,
        WebViewFragment.WebViewFragmentListener,
        ProgressOverlayFragment.ProgressOverlayListener,
        GalleryFragment.GalleryFragmentListener,
        GalleryListAdapter.GalleryItemListener{
    /**
     * Side-menu items built in setUpMenu and cleared in onDestroy.
     */
    private ResideMenuItem itemMyClips;
    private ResideMenuItem itemGallery;
    private ResideMenuItem itemNewClip;
    private ResideMenuItem itemResetPurchases;
    private ResideMenuItem itemPrivacy;
    private ResideMenuItem itemAbout;
    private ResideMenuItem itemFAQ;
    private ResideMenu resideMenu;
    private ResideMenu.OnMenuListener menuListener;
    private Toolbar mToolbar;

    /**
     * Registered for the "registrationComplete" local broadcast in onResume and unregistered in
     * onPause; InitGCM is what assigns it.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Replaced by a new instance on each displayView(1); the size of its project list enforces the
     * 100-project cap in displayView(0) and onNewProjectClick.
     */
    private HomeFragment mHomeFragment;
    private VideoShareFragment mVideoShareFragment;
    private GalleryFragment mGalleryFragment;
    /**
     * The open properties form, for a new project or a rename; it is nulled after save or cancel,
     * so a second save or cancel finds nothing to remove.
     */
    private DrawingPropertiesFragment drawingProperties;
    private WebViewFragment mWebViewFragment;
    private AboutFragment mAboutFragment;
    /**
     * The content frame R.id.b3 that every screen is placed in; setContainerMarginForAdvert
     * changes its bottom margin.
     */
    private FrameLayout mContainerBody;

    private View instructionsContainer;

    /**
     * Read by onPrepareOptionsMenu; true while the project list is the visible screen, false while
     * another screen is stacked over it.
     */
    private boolean mShowHelpIcon = true;

    private DBAdapter dbAdapter;

    //Advertising variables
    private AdScheduler caramelIntegration;
    //Billing
    BillingInventory inventory;

    // Storage Permissions variables
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * hasPermissions needs all three entries granted, but onRequestPermissionsResult looks only at
     * index 0, so RECORD_AUDIO must stay first.
     */
    String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };



    /**
     * Builds a receiver that only logs whether the "sentTokenToServer" flag in the default
     * preferences is set, reading false when it is missing; creating it does not register it,
     * onResume does.
     */
    private void InitGCM(){
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    ErrorLogger.logMessage("GCM token sent to server");
                } else {
                    ErrorLogger.logMessage("Could not send GCM token to server");
                }
            }
        };
    }

    /**
     * Pops one entry and sets the title to the entry that will then be on top. popBackStack is
     * asynchronous, so the count read right after it still includes the popped entry, which is why
     * index count-2 names the entry beneath. Example: with stack [A, B] the count is still 2 and
     * the title becomes A's name; with [A] or an empty stack the title resets to R.string.I0 and
     * the help icon shows again.
     */
    private void PopBackStack(){
        try {
            if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                getSupportFragmentManager().popBackStack();
                if(getSupportFragmentManager().getBackStackEntryCount() > 1){
                    getSupportActionBar().setTitle(getSupportFragmentManager().
                            getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-2).getName());
                }else{
                    try{
                        mShowHelpIcon = true;
                        invalidateOptionsMenu();
                    }catch(Exception er){}
                    getSupportActionBar().setTitle(getString(R.string.I0));
                }
            }else{
                try{
                    mShowHelpIcon = true;
                    invalidateOptionsMenu();
                }catch(Exception er){}
                getSupportActionBar().setTitle(getString(R.string.I0));
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - PopBackStack", err, true, true, true);
        }
    }

    /**
     * Navigates by code: 0 new-project form, 1 project list, 2 terms page, 3 gallery, 4 FAQ page,
     * 5 about page; any other code returns with nothing changed. Each branch first pops one
     * back-stack level, so menu screens replace each other instead of piling up.
     */
    private void displayView(int position){
        Log.e("TAG", "displayView: "+position  );
        try {
            if(position == 0){
                // The 100-project cap: at 100 or more projects an error is shown and the method
                // returns before the help icon is touched. If mHomeFragment is still null, the
                // exception is caught and logged below.
                if(mHomeFragment.getProjectItemList().size()<100){
                    PopBackStack();
                    drawingProperties = new DrawingPropertiesFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // The form is added over the list, not swapped for it, so popping its entry
                    // shows the list again.
                    fragmentTransaction.add(R.id.b3, drawingProperties);
                    fragmentTransaction.addToBackStack(getString(R.string.t3));
                    // commitAllowingStateLoss lets the change go through even after the activity's
                    // state was saved; if the activity is then restored, the change can be lost.
                    fragmentTransaction.commitAllowingStateLoss();
                    getSupportActionBar().setTitle(getString(R.string.t3));

                }else{
                    ErrorLogger.showError("You have exceeded the maximum number of projects! Please remove a project first");
                    return;
                }
            }else if(position == 1){
                PopBackStack();
                // A fresh home fragment gets its list straight from the database, so deletions and
                // renames made elsewhere appear.
                mHomeFragment = new HomeFragment();
                mHomeFragment.setProjectItemList(dbAdapter.getProjects());
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // replace with no back-stack entry makes the list the base screen that back
                // presses return to.
                fragmentTransaction.replace(R.id.b3, mHomeFragment);
                fragmentTransaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(getString(R.string.I0));
            }else if(position == 2 || position == 4){
                // The title is set to the page's own string before the page fragment is built; the
                // same title becomes the back-stack name so it can be restored on pop.
                String title = getString(R.string.I0);
                if(position == 2){
                    title = getString(R.string.u3);
                    mWebViewFragment = WebViewFragment.newInstance("https://docs.google.com/document/d/TERMS_DOCUMENT_ID/edit");
                }else if(position == 4){
                    title = getString(R.string.r3);
                    mWebViewFragment = WebViewFragment.newInstance("http://faq.example/faq.html");
                }
                if(mWebViewFragment == null) {
                    return;
                }
                PopBackStack();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().
                        beginTransaction();
                fragmentTransaction.add(R.id.b3, mWebViewFragment);
                fragmentTransaction.addToBackStack(title);
                fragmentTransaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(title);
            }else if(position == 3){
                PopBackStack();
                mGalleryFragment = new GalleryFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().
                        beginTransaction();
                fragmentTransaction.add(R.id.b3, mGalleryFragment);
                fragmentTransaction.addToBackStack(getString(R.string.s3));
                fragmentTransaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(getString(R.string.s3));
            }else if(position == 5){
                PopBackStack();
                mAboutFragment = AboutFragment.newInstance();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().
                        beginTransaction();
                // replace but with addToBackStack: popping this entry reverses the replace and
                // brings back the fragment it displaced.
                fragmentTransaction.replace(R.id.b3, mAboutFragment);
                fragmentTransaction.addToBackStack(getString(R.string.n3));
                fragmentTransaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(getString(R.string.n3));
            }else{
                return;
            }

            // The help icon is visible only on the list screen; every other code hides it.
            try{
                if(position == 1){
                    mShowHelpIcon = true;
                    invalidateOptionsMenu();
                }else{
                    mShowHelpIcon = false;
                    invalidateOptionsMenu();
                }
            }catch(Exception ee){}
        }catch (Exception err) {
            ErrorLogger.logException("MainActivity - displayView", err, true, true, true);
        }
    }

    /**
     * True only when every entry of permissions is granted; the first one missing returns false.
     */
    private boolean hasPermissions() {
        for (String p : permissions) {
            if (checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { //a single "no" fails all.
                return false;
            }
        }
        return true;
    }

    /**
     * The system prompt answers through onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    private void requestPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        } //else do nothing - only needed on android 6+
    }

    /**
     * Sets the content frame's bottom margin: 0 when doSet is false, else 50dp, or 90dp on a
     * tablet, converted with BitmapUtils.dpToPx. Example: doSet true on a tablet gives 90dp. If
     * the tablet check throws, the 50dp value stands. The cast assumes the frame sits in a
     * LinearLayout; otherwise the ClassCastException is caught and logged.
     */
    private void setContainerMarginForAdvert(boolean doSet){
        try{
            int dpMargin = 0;
            if(doSet){
                dpMargin = 50;
                try{
                    if(OrientationUtils.isTablet(this)){
                        dpMargin = 90;
                    }
                }catch(Exception err){
                    ErrorLogger.logException("MainActivity - setContainerMarginForAdvert - OrientationUtils.isTablet", err, true, true, true);
                }
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mContainerBody.getLayoutParams();
            layoutParams.bottomMargin = BitmapUtils.dpToPx(this, dpMargin);
            mContainerBody.requestLayout();
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - setContainerMarginForAdvert", err, true, true, true);
        }

    }

    /**
     * Builds the side menu and attaches it to this activity. Each item's click shows an ad, closes
     * the menu and calls displayView with its code. startAll calls this before setContentView.
     */
    private void setUpMenu() {

        try{
            // Both open and close callbacks are left empty; the listener is kept only so onDestroy
            // can clear it.
            menuListener = new ResideMenu.OnMenuListener() {
                @Override
                public void openMenu() {

                }

                @Override
                public void closeMenu() {

                }
            };

            // attach to current activity;
            resideMenu = new ResideMenu(this);
            // Scale 0.6f shrinks the activity view to 60% while the menu is open; the menu's valid
            // range is 0.0f to 1.0f.
            resideMenu.setUse3D(false);
            resideMenu.setBackground(R.drawable.L7);
            resideMenu.attachToActivity(this);
            resideMenu.setMenuListener(menuListener);
            //valid scale factor is between 0.0f and 1.0f. left     menu will take 0.6f screen width.
            resideMenu.setScaleValue(0.6f);


            //create menu items;
            itemMyClips     = new ResideMenuItem(this, R.drawable.B6, "My Projects");
            itemGallery     = new ResideMenuItem(this, R.drawable.T6, "Public Gallery");
            itemNewClip     = new ResideMenuItem(this, R.drawable.d7, "New Project");
            itemPrivacy     = new ResideMenuItem(this, R.drawable.F6, "Terms & Privacy");
            itemFAQ         = new ResideMenuItem(this, R.drawable.A6, "FAQ");
            itemAbout       = new ResideMenuItem(this, R.drawable.E6, "About");


            // The click handlers differ only in the displayView code: 1 list, 0 new form, 2 terms,
            // 3 gallery, 5 about, 4 FAQ.
            itemMyClips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        AdScheduler.showAd();
                        resideMenu.closeMenu();
                        displayView(1);
                }
            });
            // Here the ad is shown after the form is opened, where the other items show it first.
            itemNewClip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    resideMenu.closeMenu();
                    displayView(0);
                    AdScheduler.showAd();
                }
            });
            if(itemResetPurchases != null){
                itemResetPurchases.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            AdScheduler.showAd();
                            resideMenu.closeMenu();
                            // The inventory is only read into a local; nothing else happens beyond
                            // the ad and menu close.
                            BillingInventory currentInventory = inventory;
                        }catch(Exception err){
                            ErrorLogger.logException("MainActivity - itemResetPurchases - onClick", err, true, true, true);
                        }
                    }
                });
            }
            itemPrivacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        AdScheduler.showAd();
                        resideMenu.closeMenu();
                        displayView(2);

                }
            });
            itemGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        AdScheduler.showAd();
                        resideMenu.closeMenu();
                        displayView(3);
                    }catch(Exception err){
                        ErrorLogger.logException("MainActivity - setUpMenu() - itemGallery", err, true, true, true);
                    }
                }
            });
            itemAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdScheduler.showAd();
                    resideMenu.closeMenu();
                    displayView(5);
                }
            });

            itemFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdScheduler.showAd();
                    resideMenu.closeMenu();
                    displayView(4);
                }
            });

            // All items use direction 0, the same side that onOptionsItemSelected opens with
            // openMenu(0).
            resideMenu.addMenuItem(itemMyClips, 0);
            resideMenu.addMenuItem(itemNewClip, 0);
            resideMenu.addMenuItem(itemPrivacy, 0);
            resideMenu.addMenuItem(itemFAQ, 0);
            resideMenu.addMenuItem(itemAbout, 0);

            // Swiping is turned off for direction 1, the side no item uses.
            resideMenu.setSwipeDirectionDisable(1);
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - setUpMenu", err, true, true, true);
        }
    }

    /**
     * Reads a comma-separated list from the "DMS" preference "gcm_disable_networks"; empty or
     * "none" means no entries. Each entry is trimmed and logged. Example: " a, b" logs "a" and
     * "b". Each entry has its own try, so one failing entry does not stop the rest.
     */
    private void setupAdvertListeners(){
        try {
            String disabledNetworks = "";
            try {
                String savedNetworks = getSharedPreferences("DMS", Context.MODE_PRIVATE)
                        .getString("gcm_disable_networks", "");
                if(!StringUtils.stringIsNullOrEmpty(savedNetworks) &&
                        !savedNetworks.trim().equals("none")){
                    disabledNetworks = savedNetworks;
                }
            } catch (Exception err1) {
                ErrorLogger.logException("MainActivity - sharedPreferences - disabledNetworks", err1, true, true, true);
            }

            try    {
                if (!StringUtils.stringIsNullOrEmpty(disabledNetworks)) {
                    String[] networks = disabledNetworks.split(",");
                    for (String network : networks) {
                        try {
                            ErrorLogger.logInfo("MainActivity - Appodeal.disableNetwork",
                                    network.trim());
                        } catch (Exception err) {
                            ErrorLogger.logException("MainActivity - Appodeal.disableNetwork - err network - " + network, err, true, true, true);
                        }
                    }
                }
            } catch (Exception err) {
                ErrorLogger.logException("MainActivity - Appodeal.disableNetwork - err", err, true, true, true);
            }

        }catch (Exception err){
            ErrorLogger.logException("MainActivity - setupAdvertListeners - Appodeal", err, true, true, true);
        }
    }

    /**
     * Shows the instructions overlay R.id.d3 and keeps it in a field so onBackPressed can hide it.
     * A tap hides it with INVISIBLE, which keeps its layout space, and then shows an ad.
     */
    private void showHelp(){
        try{
            instructionsContainer = findViewById(R.id.d3);
            instructionsContainer.setVisibility(View.VISIBLE);
            instructionsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        instructionsContainer.setVisibility(View.INVISIBLE);
                        AdScheduler.showAd();
                    }catch(Exception err){
                        ErrorLogger.logException("MainActivity - showHelp - onClick", err, true, true, true);
                    }
                }
            });
        }catch (Exception err){
            ErrorLogger.logException("MainActivity - showHelp", err, true, true, true);
        }
    }

    private void setupIABListeners() {
    }

    /**
     * Setup that needs the permissions, in this order: data folder, database, fonts folder, intro,
     * VideoAudioHelper, side menu, layout, toolbar, project list, pending push message.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void startAll(){

        try{
            try{
                File progDir = new File(Constants.getMoviesDirectory(MainActivity.this) + File.separator + "Data");
                // mkdirs runs only when the folder is missing, so a folder that already exists
                // never counts as a failure.
                boolean doMake = !progDir.exists();
                if (doMake && !progDir.mkdirs()) {
                    ErrorLogger.logError("MainActivity - onCreate", "Could not create program folder", true, true);
                    ErrorLogger.showError("Could not create program folder");
                    finish();
                }else{
                    //Init db
                    boolean dbReady = true;
                    // The database is opened only after the data folder exists; if opening fails,
                    // dbReady stops the fonts folder from being made.
                    try{
                        dbAdapter = new DBAdapter();
                    }catch(Exception err){
                        ErrorLogger.logException("MainActivity - onCreate - Could not initialize database", err, true, true, true);
                        ErrorLogger.showError("Could not initialize database");
                        finish();
                        dbReady = false;
                    }

                    if(dbReady){
                        try{
                            // The fonts folder is made on a best-effort basis: the mkdirs result
                            // is ignored and errors are swallowed.
                            File f = new File(Constants.getMoviesDirectory(MainActivity.this) + File.separator + "Fonts");
                            if(!f.exists()){
                                f.mkdirs();
                            }
                        }catch(Exception e){

                        }
                    }
                }
            }catch(Exception err){
                ErrorLogger.logException("MainActivity - onCreate - Could not create program folder", err, true, true, true);
                ErrorLogger.showError("Could not create program folder");
                finish();
            }

            //show intro
            if(!dbAdapter.getApplicationIntroCompleted()){
                // The intro starts over this activity while setup goes on below it, so leaving the
                // intro lands on the project list.
                Intent startGuideProject = new Intent(this, MainIntroActivity.class);
                startActivity(startGuideProject);
            }

            VideoAudioHelper.initialize(this);
            setUpMenu();
            setContentView(R.layout.F);
            // The frame and toolbar lookups need the layout that setContentView has just set.
            mContainerBody = (FrameLayout)findViewById(R.id.b3);
            setupIABListeners();

            mToolbar = (Toolbar) findViewById(R.id.m9);
            setSupportActionBar(mToolbar);
            // The title starts empty, and displayView(1) sets it; the home-as-up icon with
            // drawable L6 opens the side menu through onOptionsItemSelected.
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.L6);
            displayView(1);

            try {
                // A pending push message is kept under "push_notification_msg" in the "DMS"
                // preferences. When it is not empty, it is shown in a dialog with links made
                // clickable. The dialog's OK clears it in onConfirmationDialogOK, so the message
                // shows on every launch until it is acknowledged.
                SharedPreferences sharedPreferences = getSharedPreferences("DMS", Context.MODE_PRIVATE);
                String pushMSG = sharedPreferences.getString("push_notification_msg", "");
                if(!StringUtils.stringIsNullOrEmpty(pushMSG)){
                    SpannableString spanmsg = new SpannableString(pushMSG) ;
                    Linkify.addLinks(spanmsg, Linkify.ALL) ;

                    ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
                    confirmationDialog.setTitleMessageSpannable("Notification", spanmsg);
                    confirmationDialog.setCancelButtonVisibility(false);
                    confirmationDialog.setNegativeButtonVisibility(false);
                    confirmationDialog.setPositiveButtonText("Got It");
                    confirmationDialog.show(getSupportFragmentManager(),
                            "push_notification_alert_handle");
                }
            } catch (Exception err1) {
                ErrorLogger.logException("MainActivity - sharedPreferences - " +
                        "PUSH_NOTIFICATION_MSG", err1, true, true, true);
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onCreate", err, true, true, true);
        }
    }

    /**
     * Every touch is routed through the side menu so that it can handle the gesture itself.
     * resideMenu is set in setUpMenu; until then (no permissions yet, or a failed setup) touches
     * take the default route.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(resideMenu == null){
            return super.dispatchTouchEvent(ev);
        }
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only passes the result to super, which forwards it to fragments that started activities
        // for a result.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back press order: the visible instructions overlay is hidden first; then the top back-stack
     * entry is popped and the title restored as in PopBackStack; with an empty stack the default
     * back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        try{
            if(instructionsContainer != null){
                if(instructionsContainer.getVisibility() == View.VISIBLE){
                    instructionsContainer.setVisibility(View.INVISIBLE);
                    return;
                }
            }
            if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                getSupportFragmentManager().popBackStack();
                // While more than one entry remains (the count still includes the one being
                // popped), another stacked screen stays visible, so the method returns without
                // showing the help icon.
                if(getSupportFragmentManager().getBackStackEntryCount() > 1){
                    getSupportActionBar().setTitle(getSupportFragmentManager().
                            getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-2).getName());
                    return;
                }else{
                    getSupportActionBar().setTitle(getString(R.string.I0));
                }
            }else{
                super.onBackPressed();
                return;
            }
            try{
                // Reached only when the pop leaves the list as the visible screen, so the help
                // icon comes back.
                mShowHelpIcon = true;
                invalidateOptionsMenu();
            }catch(Exception er){}
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onBackPressed", err, true, true, true);
        }
    }

    @Override
    public void onCancelDrawingProperties() {
        try{
            if(drawingProperties != null){
                PopBackStack();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(drawingProperties);
                fragmentTransaction.commitAllowingStateLoss();
                drawingProperties = null;
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onCancelDrawingProperties", err, true, true, true);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public void onConfirmationDialogOK(String tag, final List<Object> customData) {
        try{
            // customData is null when the dialog was recreated (it holds the list's adapter,
            // which dies with the old screen); that removal is then left undone.
            if("Remove Project".equals(tag) && customData != null){
                // The Handler is bound to the looper of the calling thread, the main thread here,
                // so the deletion runs after this dialog callback has returned.
                final Handler mainHndl = new Handler();
                mainHndl.post(new Runnable() {
                    @Override
                    public void run() {
                        // The indexes match the order onDeleteProject packs the list in: item,
                        // position, adapter.
                        ProjectItem pi = (ProjectItem)customData.get(0);
                        int pos = (Integer)customData.get(1);
                        ProjectListAdapter projectListAdapter = (ProjectListAdapter)customData.get(2);
                        // The folder and list are touched only when the database row was deleted;
                        // 0 rows leaves everything as it was.
                        int rowsAffected = dbAdapter.deleteProject(pi.id);
                        if(rowsAffected > 0){
                            // Each project's files sit in a folder named by its id under the
                            // movies directory. A failed folder delete is only logged, and the row
                            // still leaves the list.
                            File projectFolder = new File(Constants.getMoviesDirectory(MainActivity.this)
                                + File.separator + pi.id);
                            if(projectFolder.exists()){
                                try {
                                    FileUtils.deleteDirectory(new File(projectFolder.getAbsolutePath()));
                                } catch (IOException e) {
                                    Log.e("DEBUG - DrawAStory", "Remove project error - " + e.toString());
                                }
                            }
                            projectListAdapter.removeItemAt(pos);
                            ErrorLogger.showSuccess("Project removed successfully");
                            // When the last item is removed, the home fragment reloads its list.
                            if(projectListAdapter.getItemCount() == 0){
                                mHomeFragment.refreshProjectList();
                            }
                        }
                    }
                });
            }else if("Leave Video View".equals(tag)){
                // Both video tags end by removing the video share fragment, through
                // onVideoBackClick here and onVideoHomeClick below.
                onVideoBackClick();
            }else if("push_notification_alert_handle".equals(tag)){
                SharedPreferences sharedPreferences = getSharedPreferences("DMS", Context.MODE_PRIVATE);
                String pushMSG = sharedPreferences.getString("push_notification_msg", "");
                if(!StringUtils.stringIsNullOrEmpty(pushMSG)){
                    // Clearing the stored message stops startAll from showing it again.
                    sharedPreferences.edit().putString("push_notification_msg", "").apply();
                }
            }else if("Back to Home".equals(tag)){
                onVideoHomeClick();
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onConfirmationDialogOK", err, true, true, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without all three permissions, setup waits for onRequestPermissionsResult, and no layout
        // is set until startAll runs.
        if(hasPermissions()){
            startAll();
        }else {
            requestPerms();
        }

    }

    @Override
    public void onCreateVideoShareFragment(){
    }

    @Override
    public void onDestroyVideoShareFragment() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.c, menu);
        // The help item's visibility is decided afterwards in onPrepareOptionsMenu.
        return true;
    }

    @Override
    public void onDeleteProject(ProjectItem projectItem, int position, ProjectListAdapter adapter) {
        try{
            FragmentManager fm = getSupportFragmentManager();
            ConfirmationDialogFragment confirmationDialog = new ConfirmationDialogFragment();
            confirmationDialog.setTitleMessage("Remove Project",
                    "Are you sure you want to completely remove this project? " +
                    "This action cannot be undone later");
            confirmationDialog.setCancelButtonVisibility(false);
            List<Object> customData = new ArrayList<Object>();
            customData.add(projectItem);
            customData.add(position);
            customData.add(adapter);
            confirmationDialog.setCustomData(customData);
            confirmationDialog.show(fm, "Remove Project");
        } catch(Exception err){
            ErrorLogger.logException("MainActivity - onDeleteProject", err, true, true, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            dbAdapter.close();
            resideMenu.release();
            mHomeFragment.disposeHomeFragment();
            resideMenu = null;
            itemMyClips = null;
            itemGallery = null;
            itemNewClip = null;
            itemResetPurchases = null;
            itemPrivacy = null;
            itemAbout = null;
            itemFAQ = null;
            menuListener = null;
            mToolbar = null;
            drawingProperties = null;
            mVideoShareFragment = null;
            mContainerBody = null;
            mHomeFragment = null;
            mGalleryFragment = null;
            mWebViewFragment = null;
            mAboutFragment = null;
            instructionsContainer = null;
            dbAdapter = null;
            inventory = null;
            mRegistrationBroadcastReceiver = null;
        } catch(Exception err){}
    }

    @Override
    public void onEditProject(ProjectItem projectItem) {
        Intent startDrawingProject = new Intent(MainActivity.this, DrawingActivity.class);
        startDrawingProject.putExtra("LoadProject", true);
        startDrawingProject.putExtra("ProjectID", projectItem.id);
        startDrawingProject.putExtra("ProjectName",projectItem.name);
        startDrawingProject.putExtra("ProjectDimension",projectItem.dimension);
        startActivity(startDrawingProject);
        finish();
    }

    @Override
    public void onNewProjectClick() {
        try{
            if(mHomeFragment.getProjectItemList().size()<100){
                drawingProperties = new DrawingPropertiesFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.add(R.id.b3, drawingProperties);
                fragmentTransaction.addToBackStack(getString(R.string.t3));
                fragmentTransaction.commitAllowingStateLoss();
                getSupportActionBar().setTitle(getString(R.string.t3));
            }else{
                ErrorLogger.showError("You have exceeded the maximum number of projects! Please remove a project first");
                // The cap branch returns before the help icon is hidden, as does the error branch
                // below.
                return;
            }

        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onNewProjectClick", err, true, true, true);
            return;
        }
        try{
            mShowHelpIcon = false;
            invalidateOptionsMenu();
        }catch(Exception er){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try{
            // Handle action bar item clicks here. The action bar will
            // automatically handle clicks on the Home/Up button, so long
            // as you specify a parent activity in AndroidManifest.xml.
            if (item.getItemId() == android.R.id.home) {
                // Opens the side menu on direction 0, where all items were added, and consumes the
                // click.
                resideMenu.openMenu(0);
                return true;
            }else if (item.getItemId() == R.id.n0) {
                // Help is shown only when the back stack is empty, that is, when the list is the
                // visible screen.
                if(getSupportFragmentManager().getBackStackEntryCount() == 0){
                    showHelp();
                }
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onOptionsItemSelected", err, true, true, true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume; an unregister that fails is logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        } catch (Exception err) {
            ErrorLogger.logException("MainActivity - onPause - unregisterReceiver", err, true, true, true);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after each invalidateOptionsMenu, so mShowHelpIcon decides whether the help
        // item shows.
        if(menu.findItem(R.id.n0)!=null){
            if (mShowHelpIcon) {
                menu.findItem(R.id.n0).setVisible(true);
            }else{
                menu.findItem(R.id.n0).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgressOverlayCancel(ProgressOverlayFragment overlay) {
        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(overlay);
            fragmentTransaction.commitAllowingStateLoss();
        }catch(Exception err){
            ErrorLogger.logInfo("MainActivity - onProgressOverlayTimeout", StringUtils.exceptionToString(err));
        }
    }

    @Override
    public void onProgressOverlayTimeout(ProgressOverlayFragment overlay) {
        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(overlay);
            fragmentTransaction.commitAllowingStateLoss();
        }catch(Exception err){
            ErrorLogger.logInfo("MainActivity - onProgressOverlayTimeout", StringUtils.exceptionToString(err));
        }
    }

    @Override
    public void onRenameProject(ProjectItem projectItem, int position, ProjectListAdapter adapter) {
        try{
            drawingProperties = DrawingPropertiesFragment.newInstance(
                    projectItem.id, projectItem.name);
            List<Object> customData = new ArrayList<Object>();
            customData.add(position);
            customData.add(adapter);
            drawingProperties.setCustomData(customData);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.b3, drawingProperties);
            fragmentTransaction.addToBackStack(getString(R.string.v3));
            fragmentTransaction.commitAllowingStateLoss();
            getSupportActionBar().setTitle(getString(R.string.v3));
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onRenameProject", err, true, true, true);
            return;
        }

        try{
            mShowHelpIcon = false;
            invalidateOptionsMenu();
        }catch(Exception te){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, RECORD_AUDIO, decides whether setup starts. A refusal asks again
        // only while the system still shows the prompt (not after "never ask again"); an
        // interrupted request (no results) asks nothing.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAll();
        }else if(grantResults.length > 0
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
            requestPerms();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
        } catch (Exception err) {
            ErrorLogger.logException("MainActivity - onResume - registerReceiver", err, true, true, true);
        }
    }

    @Override
    public void onSaveDrawingProperties(String projectName, int projectDimension,
                                        int projectId, List<Object> customData) {
        try{
            //hide properties
            if(drawingProperties != null){
                PopBackStack();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(drawingProperties);
                fragmentTransaction.commitAllowingStateLoss();
                drawingProperties = null;
            }

            if(projectId <= 0){
                long projectInsertID = dbAdapter.insertProject(projectName, projectDimension);
                if(projectInsertID > 0){
                    Intent startDrawingProject = new Intent(MainActivity.this, DrawingActivity.class);
                    startDrawingProject.putExtra("LoadProject", true);
                    startDrawingProject.putExtra("ProjectID", (int)projectInsertID);
                    startDrawingProject.putExtra("ProjectName",projectName);
                    startDrawingProject.putExtra("ProjectDimension",projectDimension);
                    startActivity(startDrawingProject);
                    AdScheduler.showAd();
                    finish();
                }else{
                    // An insert id of zero or less is treated as failure; the form is already
                    // closed at this point.
                    ErrorLogger.showError("Could not create project: " + projectName);
                }
            }else{
                int rowsAffected = dbAdapter.updateProjectName(projectId, projectName);
                if(rowsAffected > 0){
                    // customData comes only from onRenameProject; a rename path reached without it
                    // would throw here, and the error would be caught and logged.
                    int pos = (Integer)customData.get(0);
                    ProjectListAdapter projectListAdapter = (ProjectListAdapter)customData.get(1);
                    projectListAdapter.updateItemAt(pos, projectName);
                    ErrorLogger.showSuccess("Project renamed successfully");
                }
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onSaveDrawingProperties", err, true, true, true);
        }
    }

    @Override
    public void onVideoBackClick() {
        try{
            if(mVideoShareFragment != null){
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.remove(mVideoShareFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onVideoBackClick", err, true, true, true);
        }
    }

    @Override
    public void onVideoHomeClick() {
        try{
            if(mVideoShareFragment != null){
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                fragmentTransaction.remove(mVideoShareFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onVideoHomeClick", err, true, true, true);
        }
    }

    @Override
    public void onViewGalleryItem(Metadata metadata){
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(metadata.link));
            startActivity(i);
        }catch(Exception ex){
            ErrorLogger.logInfo("MainActivity - onViewGalleryItem", StringUtils.exceptionToString(ex));
        }
    }

    @Override
    public void onViewLastVideo(ProjectItem projectItem){
        try{
            String videoPath = "";
            if(new File(Constants.getMoviesDirectory(MainActivity.this) + File.separator
                    + projectItem.id + File.separator
                    + ".video" + File.separator + "out_merged_recording.mp4").exists()){
                videoPath = Constants.getMoviesDirectory(MainActivity.this) + File.separator
                        + projectItem.id + File.separator
                        + ".video" + File.separator + "out_merged_recording.mp4";
            }else if(new File(Constants.getMoviesDirectory(MainActivity.this) + File.separator
                    + projectItem.id + File.separator
                    + ".video" + File.separator + "out_merged.mp4").exists()){
                videoPath = Constants.getMoviesDirectory(MainActivity.this) + File.separator
                        + projectItem.id + File.separator
                        + ".video" + File.separator + "out_merged.mp4";
            }else if(new File(Constants.getMoviesDirectory(MainActivity.this) +
                    File.separator + projectItem.id + File.separator
                    + ".video" + File.separator + "out.mp4").exists()){
                videoPath = Constants.getMoviesDirectory(MainActivity.this) +
                        File.separator + projectItem.id + File.separator
                        + ".video" + File.separator + "out.mp4";
            }
            if(!StringUtils.stringIsNullOrEmpty(videoPath)){
                mVideoShareFragment = VideoShareFragment.newInstance(projectItem.id,
                        projectItem.name, videoPath);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                        .beginTransaction();
                // The video goes into container R.id.v6, not the main frame, and is not on the
                // back stack.
                fragmentTransaction.add(R.id.v6, mVideoShareFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }else{
                ErrorLogger.showError("Exported movie not found");
            }
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - onViewLastVideo", err, true, true, true);
        }
    }

    /**
     * Public so that other code can remove the margin kept for the banner; showBanner below
     * restores it.
     */
    public void hideBanner(){
        try{
            setContainerMarginForAdvert(false);
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - hideBanner", err, true, true, true);
        }
    }

    public void showBanner(){
        try{
            setContainerMarginForAdvert(true);
        }catch(Exception err){
            ErrorLogger.logException("MainActivity - showBanner", err, true, true, true);
        }
    }

    public void showUnlockPremium(){
    }

    public void hideUnlockPremium(){
    }

    @Override
    public void onConfirmationDialogCancel(String tag) {

    }
}
