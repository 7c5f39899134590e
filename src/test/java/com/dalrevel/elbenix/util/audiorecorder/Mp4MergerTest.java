/*
 * Checks Mp4Merger.appendMp4 on short AAC files made by ffmpeg, and provides the ffmpeg and take
 * helpers that the other tests use. Each merged target is decoded back to mono 16-bit PCM at 8 kHz
 * through ffmpeg's stdout. Its length is then checked from the byte count, and its content from
 * the loudness of windows of samples.
 */
package com.dalrevel.elbenix.util.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Mp4MergerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs the machine's ffmpeg; returns what it writes to stdout. */
	public static byte[] ffmpeg(String... args) throws Exception {
		// -v error limits the log to errors, and -y overwrites the output, which is needed because
		// TemporaryFolder.newFile has already created it.
		List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		command.addAll(Arrays.asList(args));
		// stderr goes to the test's log, and stdout is read fully before waitFor so that a full
		// pipe cannot stall ffmpeg.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] out = process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
		return out;
	}

	/** An AAC take in MPEG-4 of the given lavfi source, as MediaRecorder writes one. */
	static File take(File file, String source, int seconds) throws Exception {
		// -t cuts the endless lavfi source to the given length, and -f mp4 sets the container
		// whatever the extension is.
		ffmpeg("-f", "lavfi", "-i", source, "-t", "" + seconds, "-c:a", "aac", "-f", "mp4", file.getPath());
		return file;
	}

	private static double rms(short[] pcm, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += pcm[i] * pcm[i];
		// An empty range, where to equals from, divides 0 by 0 and gives NaN.
		return Math.sqrt(sum / (to - from));
	}

	@Test
	public void appendMp4PutsTheTakeAfterTheTargetAndRemovesIt() throws Exception {
		// The target is one second of mono silence at 44.1 kHz.
		File target = take(folder.newFile("recording.3gp"), "anullsrc=r=44100:cl=mono", 1);
		File take = take(folder.newFile("take.mp4"), "sine=f=440:r=44100", 2);

		assertTrue(Mp4Merger.appendMp4(target.getPath(), take.getPath()));

		assertFalse(take.exists());
		assertFalse(new File(target + ".tmp").exists());
		byte[] bytes = ffmpeg("-i", target.getPath(), "-f", "s16le", "-ac", "1", "-ar", "8000", "-");
		short[] pcm = new short[bytes.length / 2];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
		// 1 s of target plus 2 s of take is 3 s, or 24000 samples at 8 kHz.
		assertEquals(3.0, pcm.length / 8000.0, 0.15);
		assertTrue(rms(pcm, 0, 6400) < 100); // 0 - 0.8 s: the silent target
		assertTrue(rms(pcm, 9600, 22400) > 1000); // 1.2 - 2.8 s: the tone of the take
	}

	@Test
	public void appendMp4PairsTheTakesSoundWithTheTargetsWhenTheTakeAlsoHasVideo() throws Exception {
		File target = take(folder.newFile("recording.3gp"), "anullsrc=r=44100:cl=mono", 1);
		File take = folder.newFile("take.mp4");
		// The take carries a 2 s tone and a 2 s mpeg4 video, and both streams are mapped into it.
		ffmpeg("-f", "lavfi", "-i", "sine=f=440:r=44100", "-f", "lavfi", "-i", "color=s=64x64:r=10", "-t", "2",
				"-map", "0", "-map", "1", "-c:a", "aac", "-c:v", "mpeg4", "-f", "mp4", take.getPath());

		assertTrue(Mp4Merger.appendMp4(target.getPath(), take.getPath()));

		byte[] sound = ffmpeg("-i", target.getPath(), "-map", "0:a", "-f", "s16le", "-ac", "1", "-ar", "8000", "-");
		// Only the audio is decoded, and 8000 samples × 2 bytes is 16000 bytes per second, so 3 s
		// again means the take's 2 s of sound follows the target's 1 s.
		assertEquals(3.0, sound.length / 16000.0, 0.15);
	}
}
