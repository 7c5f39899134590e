// Stand-in for nl.bravobit's ffmpeg wrapper (not served): one ffmpeg run on a thread of its own;
// a() stops it. Debian's ffmpeg refuses the absolute paths of a concat list unless "-safe 0"
// comes before that input, so it is put there.
package nl.bravobit.ffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class l_2 extends Thread {

	private final List<String> command = new ArrayList<>();
	private final d_2 handler;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Process process;
	private volatile boolean stopped;

	l_2(String binary, String[] args, d_2 handler) {
		this.handler = handler;
		command.add(binary);
		for (String arg : args) {
			int n = command.size();
			if (arg.equals("-i") && n >= 3 && command.get(n - 2).equals("-f") && command.get(n - 1).equals("concat")) {
				command.add("-safe");
				command.add("0");
			}
			command.add(arg);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				l_2.this.handler.onStart();
			}
		});
	}

	@Override
	public void run() {
		StringBuilder output = new StringBuilder();
		boolean success = false;
		try {
			synchronized (this) {
				if (stopped)
					throw new InterruptedException("stopped");
				process = new ProcessBuilder(command).redirectErrorStream(true).start();
			}
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
				final String message = line;
				mainHandler.post(new Runnable() {
					public void run() {
						handler.onProgress(message);
					}
				});
			}
			success = process.waitFor() == 0 && !stopped;
		} catch (Exception e) {
			output.append(e).append('\n');
		}
		final String message = output.toString();
		final boolean succeeded = success;
		mainHandler.post(new Runnable() {
			public void run() {
				if (succeeded)
					handler.onSuccess(message);
				else
					handler.onFailure(message);
				handler.onFinish();
			}
		});
	}

	/** Stops this run; the handler still hears onFailure and onFinish. */
	public synchronized void a() {
		stopped = true;
		if (process != null)
			process.destroy();
	}
}
