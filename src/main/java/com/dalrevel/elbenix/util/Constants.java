package com.dalrevel.elbenix.util;

import android.content.Context;

public class Constants {

    /**
     * Background of the selected button in the preview's panel bar.
     */
    public static final int DEFAULT_COLOR = 0x66888888;

    /**
     * The app's data root, ElbeNix under its external files folder, without a trailing separator.
     * Projects, Data (the database), Fonts and Videos lie under it.
     */
    public static String getMoviesDirectory(Context context) {
        return context.getExternalFilesDir("ElbeNix").getAbsolutePath();
    }
}
