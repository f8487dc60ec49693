/*
 * Provides static helpers: a dotted version comparison, and lookups of another package's icon and
 * label through PackageManager, each with a fallback when the package is not installed.
 */
package app.fast.ssh.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.fast.ssh.R;

public class ApkInfoExtractor {

    /**
     * Compares dotted version numbers part by part ("1.10" is newer than "1.9"); a missing part
     * counts as 0. Returns 1 when a is newer, -1 when b is newer, 0 when they are equal.
     */
    public static int compareVersion(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Parts are parsed as longs, so "1.02" equals "1.2"; a non-numeric or empty part makes
            // Long.parseLong throw NumberFormatException.
            long va = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
            long vb = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
            // E.g. "2.0.1" against "2": the missing parts become 0, so the third step compares 1
            // with 0 and returns 1.
            if (va != vb) return va > vb ? 1 : -1;
        }
        return 0;
    }

    public static Drawable getAppIcon(String packageName, Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gets the app's own launcher icon instead.
            return ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
        }
    }

    public static String getAppName(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name is returned as its own label.
            return packageName;
        }
    }
}
