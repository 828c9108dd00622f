package net.brasalia.sa.android.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
