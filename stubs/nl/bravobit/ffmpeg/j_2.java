// Stand-in for nl.bravobit's ffmpeg wrapper (not served): instead of a bundled binary it runs the
// machine's ffmpeg (found on PATH, e.g. Debian's /usr/bin/ffmpeg) with the given arguments, each
// run on its own thread, so several runs go at once.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.File;

public class j_2 {

	private static j_2 instance;

	private final String binary;

	private j_2() {
		String found = "/usr/bin/ffmpeg";
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				File file = new File(dir, "ffmpeg");
				if (file.canExecute()) {
					found = file.getPath();
					break;
				}
			}
		}
		binary = found;
	}

	public static synchronized j_2 g(Context context) {
		if (instance == null)
			instance = new j_2();
		return instance;
	}

	/** Starts ffmpeg with args in the background; the handler hears of it on the main looper. */
	public l_2 a(String[] args, d_2 handler) {
		l_2 run = new l_2(binary, args, handler);
		run.start();
		return run;
	}
}
