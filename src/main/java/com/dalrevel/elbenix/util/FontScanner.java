package com.dalrevel.elbenix.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Lists the fonts the user can pick: those bundled in the assets folder fonts and the files put
 * in the Fonts folder of the data root.
 */
public class FontScanner {

    /**
     * Key is what FontLoader loads and the project stores (fonts/name.ttf, or the absolute path
     * of a file); value is the label shown, the file name without its extension.
     */
    public static HashMap<String, String> getFonts(Resources resources, Context context) {
        HashMap<String, String> fonts = new HashMap<String, String>();
        try {
            String[] assetFonts = resources.getAssets().list("fonts");
            if (assetFonts != null) {
                for (String name : assetFonts) {
                    if (isFont(name)) {
                        fonts.put("fonts/" + name, label(name));
                    }
                }
            }
        } catch (IOException ex) {
            ErrorLogger.logError("FontScanner - getFonts - assets", ex, true, true, true);
        }
        File[] files = new File(Constants.getMoviesDirectory(context) + File.separator + "Fonts").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isFont(file.getName())) {
                    fonts.put(file.getAbsolutePath(), label(file.getName()));
                }
            }
        }
        return fonts;
    }

    private static boolean isFont(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }

    private static String label(String name) {
        return name.substring(0, name.lastIndexOf('.'));
    }
}
