/*
 * Compile-time constants for a release build: debug off, no flavour, plus an application id,
 * version code and version name.
 */
package colorpicker.config;

public final class ColorPickerBuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "afzkl.development.colorpickerview";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 3;
  public static final String versionName = "1.3";
}
