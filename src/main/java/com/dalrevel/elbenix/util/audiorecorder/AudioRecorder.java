package com.dalrevel.elbenix.util.audiorecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice-over in takes into one file. Each take is recorded on its own (AAC in MPEG-4)
 * into a temp file, and on stop it is appended to the target with Mp4Merger.appendMp4, so the
 * target always holds every take so far. Listeners are called on the UI thread.
 */
public class AudioRecorder {

	public interface RecordingStartListener {
		void onRecordingStarted();
		void onRecordingError(Exception e);
	}

	public interface RecordingStopListener {
		void onRecordingStopped(String message);
		void onRecordingError(Exception e);
	}

	private final Context context;
	private final String targetFile;
	private MediaRecorder mediaRecorder;
	private String takeFile;
	private boolean recording = false;

	private AudioRecorder(Context context, String targetFile) {
		this.context = context;
		this.targetFile = targetFile;
	}

	public static AudioRecorder create(Context context, String targetFile) {
		return new AudioRecorder(context, targetFile);
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Starts a new take. Called from the UI thread, so the listener hears back on it.
	 */
	public void start(RecordingStartListener listener) {
		try {
			takeFile = File.createTempFile("take", ".mp4", context.getCacheDir()).getPath();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(AudioRecorderCompat.defaultAudioEncoder);
			mediaRecorder.setOutputFile(takeFile);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recording = true;
		} catch (Exception e) {
			release();
			listener.onRecordingError(e);
			return;
		}
		listener.onRecordingStarted();
	}

	/**
	 * Ends the take and appends it to the target in the background (the first take becomes the
	 * target). The listener gets the target's path.
	 */
	public void stop(final RecordingStopListener listener) {
		recording = false;
		AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					mediaRecorder.stop();
					release();
					if (!Mp4Merger.appendMp4(targetFile, takeFile))
						throw new IOException("Could not append " + takeFile + " to " + targetFile);
					return null;
				} catch (Exception e) {
					release();
					new File(takeFile).delete();
					return e;
				}
			}

			@Override
			protected void onPostExecute(Exception e) {
				if (e == null)
					listener.onRecordingStopped(targetFile);
				else
					listener.onRecordingError(e);
			}
		};
		// The merge need not wait behind other queued tasks.
		if (AudioRecorderCompat.hasHoneycomb)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}

	private void release() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
