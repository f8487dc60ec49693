/*
 * Reports a device as rooted when the build tags contain test-keys or when any listed su path
 * exists, checking the tags first and stopping at the first hit.
 */
package app.fast.ssh.core.connection.util;

import android.content.Context;

import java.io.File;

/**
 * Tells whether the device looks rooted: an su binary on a usual path or a test-keys build.
 */
public class RootChecker {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};

    public static boolean isRooted(Context context) {
        String tags = android.os.Build.TAGS;
        // Build.TAGS can be null, so the contains check is guarded.
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
