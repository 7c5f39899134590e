package com.dalrevel.elbenix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dalrevel.elbenix.R;

/**
 * Launcher splash that waits one second and then opens MainActivity.
 */
public class SplashScreen extends Activity {

    // Set up variables for app permissions
    private static final int PERMISSION_REQUEST_CODE = 123;

    // Runtime permissions needed by the app
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Called the first time the Activity is started
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is already running and the launcher icon is tapped again, this extra splash
        // instance finishes so the existing task is brought forward instead of restarting.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        // Show the splash screen
        setContentView(R.layout.splash);

        // Set up a timer that will go off in 1 second and then
        // go to the launcher screen
        new Thread() {
            public void run() {
                // The finally block starts MainActivity even if the sleep is interrupted, unless
                // the user left the splash meanwhile (onPause finished it).
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                } finally {
                    if (!isFinishing()) {
                        // Start the next activity (launcher)
                        Intent mainIntent = new Intent(SplashScreen.this, MainActivity.class);
                        startActivity(mainIntent);
                    }
                }
            }
        }.start();
    }

    // Called when Activity is no longer active
    @Override
    protected void onPause() {
        // Finishing on pause keeps the splash off the back stack once MainActivity covers it.
        super.onPause();

        // Close the Activity so it no longer clogs
        // up the flow of the app
        finish();
    }

    // Returns true if the app has been granted all listed runtime permissions
    private boolean hasPermissions() {
        // Stops at the first permission that is not granted; an empty list counts as all granted.
        Integer res = 0;
        // Loop through all app permissions
        for (String perms : permissions) {
            res = checkCallingOrSelfPermission(perms);
            if (!res.equals(PackageManager.PERMISSION_GRANTED)) {
                // The app permission is denied
                return false;
            }
        }
        // The app permission is granted
        return true;
    }

    // Asks the user for all listed permissions
    private void requestPerms() {
        // If SDK version is Marshmallow or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request permissions
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }
}
