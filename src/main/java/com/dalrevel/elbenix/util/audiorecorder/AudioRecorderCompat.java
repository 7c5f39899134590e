/*
 * Fixes two audio-recording settings once, when the class is loaded: whether the device runs
 * Honeycomb (API 11) or later, and the MediaRecorder encoder to use.
 */
package com.dalrevel.elbenix.util.audiorecorder;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioRecorderCompat {
    public static final boolean hasHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    // AudioRecorder's encoder: AAC from API 10 on, the default before
    @SuppressLint("InlinedApi")
    public static final int defaultAudioEncoder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.DEFAULT;
}
