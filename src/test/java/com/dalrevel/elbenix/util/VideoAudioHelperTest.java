/*
 * Runs VideoAudioHelper's segment and join steps for project 7 with the machine's ffmpeg, and
 * records the callbacks through a dynamic proxy of VideoProcessListener. The steps run in the
 * background and report on the main looper, so waitFor idles that looper until the expected number
 * of calls has been heard. Each test then compares the recorded call texts and checks the files on
 * disk.
 */
package com.dalrevel.elbenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dalrevel.elbenix.util.audiorecorder.Mp4MergerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAudioHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Calls are appended in the order they arrive, so the index of an entry is its call order.
	 */
	private final List<String> heard = new ArrayList<>();
	/** Notes each listener call as name[args]. */
	private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{VideoAudioHelper.VideoProcessListener.class}, (proxy, method, args) -> {
				// A method without parameters gets a null args array, so it is recorded by its
				// name alone, as "onConcatFinished".
				heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			});

	/** A file of project 7, its folder made. */
	private File project(String path) {
		// The path is the movies directory, then 7, then the given relative path.
		File file = new File(Constants.getMoviesDirectory(context) + File.separator + 7 + File.separator + path);
		file.getParentFile().mkdirs();
		return file;
	}

	/** Idles the main looper until the listener has heard n calls (ffmpeg runs in the background). */
	private void waitFor(int n) throws InterruptedException {
		// This waits at most 1500 × 20 ms, about 30 s, and asserts nothing; the caller's
		// assertions fail if the calls never come.
		for (int i = 0; i < 1500 && heard.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void framesBecomeASegmentAndSegmentsOneVideo() throws Exception {
		// ffmpeg's numbering starts at 1, so five 64×64 frames appear as anim0000001.jpg to
		// anim0000005.jpg in .images/3.
		Mp4MergerTest.ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:rate=25", "-frames:v", "5",
				project(".images/3/anim%07d.jpg").getPath());
		File segment = project(".video_segment/segment_3.mp4");

		// Scene 3 yields segment_3.mp4, and the callback echoes the last argument, 1, and the
		// scene, 3.
		VideoAudioHelper.createVideoSegment(context, listener, 7, 3, true, 2, 1);
		waitFor(1);
		assertEquals(Arrays.asList("onSegmentCreated[true, 1, 3]"), heard);
		assertTrue(segment.length() > 0);

		// The list names absolute paths, as MainDrawingView writes it.
		try (FileWriter list = new FileWriter(project(".video_segment/segments.txt"))) {
			list.write("file '" + segment + "'\n");
		}
		File out = project(".video/out.mp4");
		VideoAudioHelper.concatVideo(context, listener, 7);
		waitFor(2);
		assertEquals("onConcatFinished", heard.get(1));
		assertTrue(out.length() > 0);
	}

	@Test
	public void aFailingCommandStillReachesTheListener() throws Exception {
		// No frames exist in .images/4, yet the listener still gets exactly one call, and no
		// segment file is left.
		VideoAudioHelper.createVideoSegment(context, listener, 7, 4, false, 2, 0); // no frames
		waitFor(1);

		assertEquals(Arrays.asList("onSegmentCreated[false, 0, 4]"), heard);
		assertFalse(project(".video_segment/segment_4.mp4").exists());
	}
}
