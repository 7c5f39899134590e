package com.dalrevel.elbenix.util.audiorecorder;

import android.annotation.SuppressLint;
import android.os.Build;

public class AudioRecorderCompat {
    /**
     * True on API 11 (Honeycomb) and up. The value is fixed when the class loads.
     */
    public static final boolean hasHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    // AudioRecorder's encoder: 3 (AAC) from API 10 on, 0 (default) before
    @SuppressLint("InlinedApi")
    public static final int defaultAudioEncoder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? 3 : 0;
}
