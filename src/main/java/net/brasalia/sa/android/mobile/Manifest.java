/*
 * Holds the name of the custom JPush message permission as a string constant.
 */
package net.brasalia.sa.android.mobile;

public final class Manifest {
    public static final class permission {
        /**
         * For JPush using
         */
        public static final String JPUSH_MESSAGE="net.brasalia.sa.android.mobile.permission.JPUSH_MESSAGE";
    }
}
