package com.dalrevel.elbenix.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

/**
 * Typefaces by the names FontScanner gives: an asset path such as fonts/DejaVuSans.ttf for a
 * bundled font, an absolute path for a file in the Fonts folder. Each is created once and cached.
 */
public class FontLoader {

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * An empty or null name gives the default typeface. A font that can't be loaded throws.
     */
    public static Typeface load(String font, AssetManager assets) {
        if (StringUtils.isEmpty(font)) {
            return Typeface.DEFAULT;
        }
        synchronized (cache) {
            Typeface typeface = cache.get(font);
            if (typeface == null) {
                if (new File(font).isAbsolute()) {
                    typeface = Typeface.createFromFile(font);
                } else {
                    typeface = Typeface.createFromAsset(assets, font);
                }
                cache.put(font, typeface);
            }
            return typeface;
        }
    }

    public static Typeface loadFont(String font, AssetManager assets) {
        return load(font, assets);
    }

    public static Typeface loadTypeface(String font, AssetManager assets) {
        return load(font, assets);
    }

    public static Typeface getTypeface(String font, AssetManager assets) {
        return load(font, assets);
    }
}
