// The build constants the Android build generates for each build type; this build has one, the debug type.
package cz.mitabex.innosvet;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
}
