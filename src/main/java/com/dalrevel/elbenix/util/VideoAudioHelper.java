/*
 * Builds ffmpeg command lines that turn a project's still images into H.264 clips, join those
 * clips into one movie and lay audio over it, handing each argument array and an anonymous
 * callback object to the nl.bravobit.ffmpeg library. All files sit under
 * Constants.getMoviesDirectory(context)/<projectId>: frames and stills in .images, clips and the
 * segments.txt list in .video_segment, finished movies in .video. The steps depend on each other
 * through these files: the segment methods write the clips that concatVideo joins into
 * .video/out.mp4, and mergeVideoAudioFromLibrary reads that out.mp4 to write out_merged.mp4. Each
 * method reports back by casting its listener to VideoProcessListener inside onFinish, and every
 * command method except showCodecs stores the value it gets back in the shared static
 * runningProcess, which killRunningProcesses acts on.
 */
package com.dalrevel.elbenix.util;

import android.content.Context;

import java.io.File;

public class VideoAudioHelper {

    /**
     * Holds the value returned for the most recently started command; each new command overwrites
     * it, so killRunningProcesses can only reach the latest one, and it stays null until a first
     * command has been started.
     */
    static nl.bravobit.ffmpeg.l_2 runningProcess;

    /**
     * Callbacks fired from the onFinish handlers below: onSegmentCreated by createVideoSegment,
     * onPauseSegmentCreated by createVideoPauseSegment, onConcatFinished by concatVideo,
     * onEndSegmentCreated by createVideoEndSegment, onMergeFinished by
     * syncVideoWithLibraryAudioFile and onMergeVideoAudioFromLibraryFinished by
     * mergeVideoAudioFromLibrary.
     */
    public interface VideoProcessListener {
        void onDecreaseAudioFinished();
        void onMessage(String message);
        void onStopped();

        void onSegmentCreated(boolean combine, int part, int index);
        void onConcatFinished();
        void onPauseSegmentCreated(boolean combine, int part, int index);

        void onEndSegmentCreated();
        void onMergeFinished();
        void onMergeVideoAudioFromLibraryFinished();
    }

    public static void initialize(Context context) {
    }

    /**
     * Encodes the numbered frames in .images/<index>/ into one clip; for projectId 3 and index 2
     * the frames come from <movies>/3/.images/2/ and the clip goes to
     * <movies>/3/.video_segment/segment_2.mp4, one of the files concatVideo later joins.
     */
    public static void createVideoSegment(final Context context, final Object listener, int projectId, final int index, final boolean combine, final int part, final int parts) {

        try {

            final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);

            // -framerate before -i makes the frames count as 25 per second, and anim%07d.jpg
            // matches seven-digit zero-padded names such as anim0000001.jpg; ultrafast and
            // zerolatency trade file size for encoding speed, yuv420p keeps the clip widely
            // playable, and threads 0 lets ffmpeg pick the thread count.
            runningProcess = ffmpeg.a(new String[]{
                            "-framerate",
                            Integer.toString(25),
                            "-i",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".images" + File.separator + index + File.separator + "anim%07d.jpg",
                            "-c:v",
                            "libx264",
                            "-preset",
                            "ultrafast",
                            "-tune",
                            "zerolatency",
                            "-r",
                            Integer.toString(25),
                            "-pix_fmt",
                            "yuv420p",
                            "-threads",
                            "0",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segment_" + index + ".mp4"},
                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {
                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) {
                        }

                        public void onSuccess(String message) {
                        }

                        // The listener is declared as Object and cast only here, so whatever the
                        // caller passes must implement VideoProcessListener.
                        public void onFinish() {

                            ((VideoProcessListener) listener).onSegmentCreated(combine, parts, index);
                        }
                    });
        } catch (Exception e) {

            // Anything thrown while building or starting the command is logged and swallowed, and
            // the listener gets no callback on this path.
            ErrorLogger.logException("VideoAudioHelper - createVideoSegment",e,true,true,true);
        }
    }

    /**
     * Makes a one-second still clip from the image in the directory named "<index>_", so index 4
     * reads .images/4_/pause.jpg and writes .video_segment/segment_4_1.mp4.
     */
    public static void createVideoPauseSegment(final Context context, final Object listener, int projectId, final int index, final boolean combine, final int part, final int parts) {

        try {
            final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);
            // -loop 1 repeats the single image, -r 25 before -i sets its input rate, and -t 1 cuts
            // the output at one second, about 25 frames.
            runningProcess = ffmpeg.a(new String[]{
                            "-loop",
                            "1",
                            "-r",
                            Integer.toString(25),
                            "-i",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".images" + File.separator + index + "_" + File.separator + "pause.jpg",
                            "-t",
                            Integer.toString(1),
                            "-c:v",
                            "libx264",
                            "-preset",
                            "ultrafast",
                            "-tune",
                            "zerolatency",
                            "-pix_fmt",
                            "yuv420p",
                            "-threads",
                            "0",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segment_" + index + "_1.mp4"},
                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {
                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) {

                            ErrorLogger.logError("VideoAudioHelper - createVideoPauseSegment - onFailure",message,true, true);
                        }

                        public void onSuccess(String message) {
                        }

                        public void onFinish() {

                            ((VideoProcessListener) listener).onPauseSegmentCreated(combine,parts,index);
                        }
                    });
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - createVideoPauseSegment",e,true,true,true);
        }
    }

    /**
     * Joins the clips listed in .video_segment/segments.txt with ffmpeg's concat demuxer into
     * .video/out.mp4, the input of mergeVideoAudioFromLibrary; that list must already exist and
     * name clips that exist.
     */
    public static void concatVideo(final Context context, final Object listener, int projectId) {
        final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);
        try {
            // -c copy joins the clips without re-encoding, so they must share codec, frame size
            // and pixel format, which is why every segment method encodes with libx264 and
            // yuv420p.
            runningProcess = ffmpeg.a(new String[]{
                            "-f",
                            "concat",
                            "-i",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "segments.txt",
                            "-c",
                            "copy",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out.mp4"},
                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {

                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) {

                            ErrorLogger.logError("VideoAudioHelper - concatVideo - onFailure",message,true, true);
                        }

                        public void onSuccess(String message) {
                        }

                        public void onFinish() {

                            ((VideoProcessListener) listener).onConcatFinished();
                        }
                    });
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - concatVideo",e,true,true,true);
        }
    }

    /**
     * Uses the same one-second still settings as the pause segment so the clip can be joined by
     * stream copy; input and output names are fixed, so it reads .images/created_with.jpg and
     * writes .video_segment/created_with_1.mp4 whatever index is passed.
     */
    public static void createVideoEndSegment(final Context context, final Object listener, int projectId, final int index) {

        final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);
        try {
            runningProcess = ffmpeg.a(new String[]{
                            "-loop",
                            "1",
                            "-r",
                            Integer.toString(25),
                            "-i",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".images" + File.separator + "created_with.jpg",
                            "-t",
                            Integer.toString(1),
                            "-c:v",
                            "libx264",
                            "-preset",
                            "ultrafast",
                            "-tune",
                            "zerolatency",
                            "-pix_fmt",
                            "yuv420p",
                            "-threads",
                            "0",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video_segment" + File.separator + "created_with_1.mp4"},
                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {
                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) {

                            ErrorLogger.logError("VideoAudioHelper - createVideoEndSegment - onFailure",message,true, true);
                        }

                        public void onSuccess(String message) {
                        }

                        public void onFinish() {

                            ((VideoProcessListener) listener).onEndSegmentCreated();
                        }
                    });
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - createVideoEndSegment",e,true,true,true);
        }
    }

    /**
     * Mixes a music file into a recording's own audio, keeps the recording's video stream
     * unchanged, and writes .video/out_merged_recording.mp4, then signals onMergeFinished.
     */
    public static void syncVideoWithLibraryAudioFile(final Context context, final Object listener, int projectId, String recordingPath, String musicPath) {

        final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);

        try {
            // amerge joins the recording's audio and the music into one multi-channel stream (two
            // stereo inputs give four channels) and stops with its shortest input, so apad first
            // pads the music with silence and the recording's audio sets the length; -strict -2
            // lets ffmpeg use encoders marked experimental, such as the native AAC encoder of
            // older builds.
            runningProcess = ffmpeg.a(new String[]{
                            "-i",
                            recordingPath,
                            "-i",
                            musicPath,
                            "-filter_complex",
                            "[1:a]apad [b]; [0:a][b]amerge[a]",
                            "-map",
                            "0:v",
                            "-map",
                            "[a]",
                            "-c:v",
                            "copy",
                            "-strict",
                            "-2",
                            Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out_merged_recording.mp4"},


                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {

                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) { ErrorLogger.logError("VideoAudioHelper - mergeVideoAudio - onFailure",message,true, true);


                        }

                        public void onSuccess(String message) {
                        }

                        public void onFinish() { ((VideoProcessListener) listener).onMergeFinished();


                        }
                    });
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - mergeVideoAudio",e,true,true,true);
        }
    }

    /**
     * Lays music from musicPath over .video/out.mp4 and writes .video/out_merged.mp4; musicStart
     * and musicEnd are seconds into the music and musicVolume is a percentage.
     */
    public static void mergeVideoAudioFromLibrary(final Context context, final Object listener, int projectId, String musicPath, float musicStart, float musicEnd, int musicVolume) {

        final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);
        // The percentage becomes a gain factor: 40 gives 0.4 and 100 gives 1.0.
        double musicVolumeD = musicVolume;
        musicVolumeD /= 100.0;
        try {
            String combineCommand = "[1:a] apad";
            // A volume filter is added only below full level, so 40 yields "[1:a] volume=0.4 [b];
            // [b] apad", while 100 or more leaves the music at its own level.
            if (musicVolumeD < 1)
                combineCommand = "[1:a] volume=" + musicVolumeD + " [b]; [b] apad";

            // A musicEnd above -1 bounds the music slice; -1 or less plays it from musicStart
            // onward.
            if (musicEnd > -1) {

                // -ss and -t come before the music's -i, so they cut only the music: start 2.5 and
                // end 10.0 seek to 2.5 s and read 7.5 s; apad extends the music with silence and
                // -shortest then ends the output with the shortest stream.
                runningProcess = ffmpeg.a(new String[]{
                                "-i",
                                Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out.mp4",
                                "-ss",
                                Float.toString(musicStart),
                                "-t",
                                Float.toString(musicEnd - musicStart),
                                "-i",
                                musicPath,
                                "-filter_complex",
                                combineCommand,
                                "-shortest",
                                "-strict",
                                "-2",
                                Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out_merged.mp4"},
                        new nl.bravobit.ffmpeg.d_2() {
                            @Override
                            public void onStart() {
                            }

                            public void onProgress(String message) {
                            }

                            public void onFailure(String message) {

                                ErrorLogger.logError("VideoAudioHelper - mergeVideoAudioFromLibrary - onFailure - musicEnd > -1",message,true, true);
                            }

                            public void onSuccess(String message) {
                            }

                            public void onFinish() {

                                ((VideoProcessListener) listener).onMergeVideoAudioFromLibraryFinished();
                            }
                        });
            } else {

                // Without -t the music runs from musicStart until -shortest ends the output.
                runningProcess = ffmpeg.a(new String[]{
                                "-i",
                                Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out.mp4",
                                "-ss",
                                Float.toString(musicStart),
                                "-i",
                                musicPath,
                                "-filter_complex",
                                combineCommand,
                                "-shortest",
                                "-strict",
                                "-2",
                                Constants.getMoviesDirectory(context) + File.separator + projectId + File.separator + ".video" + File.separator + "out_merged.mp4"},
                        new nl.bravobit.ffmpeg.d_2() {
                            @Override
                            public void onStart() {
                            }

                            public void onProgress(String message) {
                            }

                            public void onFailure(String message) {

                                ErrorLogger.logError("VideoAudioHelper - mergeVideoAudioFromLibrary - onFailure - musicEnd <= -1",message,true, true);
                            }

                            public void onSuccess(String message) {
                            }

                            public void onFinish() {

                                ((VideoProcessListener) listener).onMergeVideoAudioFromLibraryFinished();
                            }
                        });
            }
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - mergeVideoAudioFromLibrary",e,true,true,true);
        }
    }

    /**
     * Runs ffmpeg -codecs and logs its output through logInfo on success; the result is not stored
     * in runningProcess, so killRunningProcesses cannot reach this command.
     */
    public static void showCodecs(final Context context) {
        final nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);
        try {
            ffmpeg.a(new String[]{"-codecs"},
                    new nl.bravobit.ffmpeg.d_2() {
                        @Override
                        public void onStart() {
                        }

                        public void onProgress(String message) {
                        }

                        public void onFailure(String message) { ErrorLogger.logError("VideoAudioHelper - showCodecs - onFailure",message,true, true);

                        }

                        public void onSuccess(String message) { ErrorLogger.logInfo("VideoAudioHelper - showCodecs - onSuccess",message);

                        }

                        public void onFinish() {
                        }
                    });
        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - showCodecs",e,true,true,true);
        }
    }

    /**
     * If no command has been started yet, runningProcess is null, and the NullPointerException
     * from the call below is caught and logged.
     */
    public static void killRunningProcesses(Context context) {
        try {
            nl.bravobit.ffmpeg.j_2 ffmpeg = nl.bravobit.ffmpeg.j_2.g(context);

            runningProcess.a();

        } catch (Exception e) {

            ErrorLogger.logException("VideoAudioHelper - killRunningProcesses",e,true,true,true);
        }
    }
}
