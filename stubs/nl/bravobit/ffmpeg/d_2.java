// Stand-in for nl.bravobit's ffmpeg wrapper (not served): the handler of one ffmpeg run, called
// on the main looper: onStart, onProgress for each output line, onSuccess or onFailure with the
// whole output, and onFinish last.
package nl.bravobit.ffmpeg;

public interface d_2 {
	void onStart();
	void onProgress(String message);
	void onFailure(String message);
	void onSuccess(String message);
	void onFinish();
}
