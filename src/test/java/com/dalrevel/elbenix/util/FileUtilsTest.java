/*
 * Checks three deletion helpers of FileUtils on folders made inside a JUnit temporary folder:
 * removal of a nested tree, silence on a path that does not exist, and removal of files by their
 * extension.
 */
package com.dalrevel.elbenix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderGoesWithEverythingInIt() throws Exception {
		File dir = tmp.newFolder("images");
		// The subfolder holds a file, so the folder can only go once that subfolder has been
		// emptied and removed first.
		new File(dir, "3").mkdirs();
		new File(dir, "3/anim0000001.jpg").createNewFile();
		new File(dir, "created_with.jpg").createNewFile();

		FileUtils.deleteRecursively(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void missingPathIsNoError() throws Exception {
		File missing = new File(tmp.getRoot(), "none");
		// Neither call may throw on a missing path, so the test passes simply by reaching its
		// assertion.
		FileUtils.deleteDirectory(missing);
		FileUtils.deleteFilesWithExtension(missing, "3gp");
		assertFalse(missing.exists());
	}

	@Test
	public void byExtensionRemovesOnlyThoseFiles() throws Exception {
		File dir = tmp.newFolder("recording");
		File take = new File(dir, "take.3gp");
		File other = new File(dir, "take.mp4");
		// "x3gp" ends in the same letters but has no dot before them, so it must survive.
		File noDot = new File(dir, "x3gp");
		take.createNewFile();
		other.createNewFile();
		noDot.createNewFile();

		FileUtils.deleteByExtension(dir, "3gp");
		assertFalse(take.exists());
		assertTrue(other.exists());
		assertTrue(noDot.exists());
		// Deleting by extension removes files and leaves the folder itself in place.
		assertTrue(dir.exists());
	}
}
