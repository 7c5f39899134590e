/*
 * Records one take with AudioRecorder under Robolectric and checks that stopping it turns the take
 * into the target file. Starting reports through RecordingStartListener; because the shadow
 * recorder writes nothing, ffmpeg fills the take. Stopping reports the target's path through
 * RecordingStopListener, and the test idles the main looper until both messages have arrived.
 */
package com.dalrevel.elbenix.util.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	@Test
	public void theFirstStoppedTakeBecomesTheTarget() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The target does not exist beforehand, so this is the first take to be stopped.
		File target = new File(context.getFilesDir(), "recording.3gp");
		final List<String> heard = new ArrayList<>();
		AudioRecorder recorder = AudioRecorder.create(context, target.getPath());

		recorder.start(new AudioRecorder.RecordingStartListener() {
			public void onRecordingStarted() {
				heard.add("started");
			}

			public void onRecordingError(Exception e) {
				heard.add(e.toString());
			}
		});
		assertTrue(recorder.isRecording());
		// Robolectric's MediaRecorder writes nothing, so ffmpeg fills the take with a second of tone.
		File take = context.getCacheDir().listFiles()[0];
		Mp4MergerTest.take(take, "sine=f=440:r=44100", 1);
		recorder.stop(new AudioRecorder.RecordingStopListener() {
			public void onRecordingStopped(String message) {
				heard.add(message);
			}

			public void onRecordingError(Exception e) {
				heard.add(e.toString());
			}
		});
		// This waits at most 500 × 20 ms, about 10 s, for the start and stop messages.
		for (int i = 0; i < 500 && heard.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		// Any error would have been added as text in place of one of these entries, so the list
		// would not match.
		assertEquals(Arrays.asList("started", target.getPath()), heard);
		assertFalse(recorder.isRecording());
		assertFalse(take.exists());
		assertTrue(target.length() > 0);
	}
}
