/*
 * Loads fonts through FontLoader in three ways against the app's assets, under Robolectric with
 * native graphics: by asset name, by file path, and with an empty name.
 */
package com.dalrevel.elbenix.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontLoaderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AssetManager assets = context.getAssets();

	@Test
	public void bundledFontIsLoadedOnceByItsAssetName() {
		Typeface typeface = FontLoader.load("fonts/DejaVuSans.ttf", assets);
		assertNotSame(Typeface.DEFAULT, typeface);
		// assertSame shows that a second lookup by the same asset name returns the cached
		// instance, not a new Typeface.
		assertSame(typeface, FontLoader.getTypeface("fonts/DejaVuSans.ttf", assets));
	}

	@Test
	public void fontFileIsLoadedByItsPath() throws Exception {
		File file = new File(context.getCacheDir(), "Mine.ttf");
		// The asset is copied into the cache folder so that a real file path exists for loadFont.
		try (InputStream in = assets.open("fonts/DejaVuSans.ttf"); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which stops the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		assertNotSame(Typeface.DEFAULT, FontLoader.loadFont(file.getAbsolutePath(), assets));
	}

	@Test
	public void emptyNameGivesTheDefault() {
		// An empty name must give back Typeface.DEFAULT itself, not merely an equal font.
		assertSame(Typeface.DEFAULT, FontLoader.loadTypeface("", assets));
	}
}
