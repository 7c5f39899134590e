/*
 * Compile-time constants for a release build with no flavour: debug off, plus an application id,
 * version code and version name.
 */
package ffmpeg.config;

public final class FfmpegBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "bravobit.nl.ffmpegandroid";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 17;
  public static final String versionName = "1.1.7";
}
