/*
 * Inflates the shared apps layout and holds a nested background task that builds the list from the
 * apps installed on the device, not from JSON. The task queries launcher activities and adds the
 * system "android" package first. It then keeps each package that is not this app, is granted
 * INTERNET and has a uid other than the system one, and sorts the entries by name ignoring case.
 * Its UI-thread step hides the wait view, enables the bypass switch and shows the list.
 * onCreateView itself only inflates the layout.
 */
package app.fast.ssh;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fast.ssh.adapter.AppsAdapter;
import app.fast.ssh.util.ApkInfoExtractor;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 添加app的列表翻页ui
 */
public class AppsFragment_Backup extends Fragment {

    private AppsAdapter adapter;
    private RecyclerView recycler;
    private SwitchMaterial bypass;
    private View wait_screen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps, container, false);
    }

    private static class AdapterTask extends AsyncTask<String, String, String> {

        private final WeakReference<AppsFragment_Backup> weakReference;

        private AdapterTask(AppsFragment_Backup fragment) {
            super();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... strings) {

            List<AppsAdapter.App> apps = new ArrayList<>();

            Context context = weakReference.get().getContext();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            PackageManager pm = context.getPackageManager();

            // Returns one ResolveInfo per launcher activity, so a package with two launcher
            // entries is added twice.
            List<ResolveInfo> applications = pm.queryIntentActivities(intent, 0);

            // Holds the uid of the system "android" package. If any step in this try throws, the
            // system entry is left out. myApp stays 0 only when the uid lookup itself fails.
            int myApp = 0;
            try {
                myApp = pm.getApplicationInfo("android", PackageManager.GET_META_DATA).uid;
                Drawable appIcon = ApkInfoExtractor.getAppIcon("android", context);
                String appName = ApkInfoExtractor.getAppName("android", context);
                apps.add(new AppsAdapter.App(appIcon, appName, "android"));
            } catch (Exception ignored) {

            }

            for (ResolveInfo ri : applications) {

                String pkg = ri.activityInfo.applicationInfo.packageName;
                // Each package has its own try, so a package that fails to resolve is skipped and
                // the loop goes on with the rest.
                try {

                    ApplicationInfo app = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);

                    // Leaves out this app, packages not granted INTERNET, and packages that share
                    // the system uid.
                    if (!pkg.equals(context.getPackageName()) && pm.checkPermission(Manifest.permission.INTERNET, pkg) == PackageManager.PERMISSION_GRANTED && app.uid != myApp) {

                        Drawable appIcon = ApkInfoExtractor.getAppIcon(pkg, context);
                        String appName = ApkInfoExtractor.getAppName(pkg, context);
                        apps.add(new AppsAdapter.App(appIcon, appName, pkg));
                    }
                } catch (Exception ignored) {

                }
            }

            // Orders entries by display name ignoring case, the same order as in AppsFragment.
            Collections.sort(apps, new Comparator<AppsAdapter.App>() {

                public int compare(AppsAdapter.App a1, AppsAdapter.App a2) {
                    return a1.appName.compareToIgnoreCase(a2.appName);
                }
            });

            weakReference.get().adapter = new AppsAdapter(context, apps);

            return "";
        }

        @Override
        protected void onPostExecute(String unused) {

            super.onPostExecute(unused);

            // Runs on the UI thread once the list is built: it swaps the wait view for the list
            // and enables the bypass switch.
            weakReference.get().wait_screen.setVisibility(View.GONE);
            weakReference.get().bypass.setEnabled(true);
            weakReference.get().recycler.setAdapter(weakReference.get().adapter);
            weakReference.get().recycler.setVisibility(View.VISIBLE);
        }
    }
}
