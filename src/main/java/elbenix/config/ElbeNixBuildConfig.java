/*
 * Compile-time constants for a release build: debug off, plus an application id, version code and
 * version name.
 */
package elbenix.config;

public final class ElbeNixBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.dalrevel.elbenix";
  public static final String buildType = "release";
  public static final int versionCode = 82;
  public static final String versionName = "8.2";
}
