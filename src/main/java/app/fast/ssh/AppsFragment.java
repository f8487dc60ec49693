/*
 * Shows one tab's list of apps. The group name and the icon drawable id are stored in the fragment
 * arguments so that a re-created fragment can read them back in onCreateView. onCreateView hides
 * the list, keeps the wait view showing and starts AdapterTask. The task's background step calls
 * initApps, sorts the result by name ignoring case and stores an AppsAdapter on the fragment. Its
 * UI-thread step then hides the wait view and shows the list with that adapter.
 */
package app.fast.ssh;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fast.ssh.adapter.AppsAdapter;
import app.fast.ssh.util.ApkInfoExtractor;
import app.fast.ssh.util.DBHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加app的列表翻页ui
 */
public class AppsFragment extends Fragment {

    /**
     * Names the array to read under the JSON "data" object; onCreateView reloads it from the
     * arguments.
     */
    private String group;
    private int icon;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute; it stays null when initApps returns null.
     */
    private AppsAdapter adapter;
    private RecyclerView recycler;
    /**
     * Shown while loading and hidden once the task finishes.
     */
    private View wait_screen;

    /**
     * Copies group and icon into the arguments bundle, because after re-creation the fragment is
     * built with the no-arg constructor and these fields start unset.
     */
    public AppsFragment(String group, int icon) {
        super();
        this.group = group;
        this.icon = icon;
        Bundle arguments = new Bundle();
        arguments.putString("group", group);
        arguments.putInt("icon", icon);
        setArguments(arguments);
    }

    /**
     * Used when the fragment manager re-creates a saved tab; group and icon come back from its
     * arguments in onCreateView.
     */
    public AppsFragment() {
        super();
    }

    /**
     * 这个函数的核心作用是：从两个JSON源（assets文件和数据库）中选择版本更高的那个，
     * 然后从选中的JSON中提取特定组的应用列表数据，并将这些数据转换为视图适配器可用的对象列表
     */
    private static List<AppsAdapter.App> initApps(Context context, String group, int icon) {
        // Returns null on any failure: an unreadable asset, bad JSON in it, an unknown group, or an
        // entry without name or package. Otherwise it returns a list, which may be empty.
        List<AppsAdapter.App> result = null;
        try {
            // 从 assets/resources/allowed_apps.json 读取 json字符串
            String json = readResource(context, "resources/allowed_apps.json");
            JSONObject asset = new JSONObject(json);
            // 从 数据库 中 读取 json字符串
            DBHelper dbHelper = new DBHelper(context);
            String dbJson = dbHelper.getResource(DBHelper.Resource.ALLOWED_APPS);
            // 数据库中的版本更新时使用数据库的数据
            try {
                // An empty stored string skips the comparison. The stored copy replaces the asset
                // only when compareVersion(assetVersion, storedVersion) returns -1. A missing
                // "version" or bad stored JSON throws JSONException, which the inner catch
                // absorbs, so the asset stays in use.
                if (!dbJson.matches("") && ApkInfoExtractor.compareVersion(asset.getString("version"), new JSONObject(dbJson).getString("version")) == -1) {
                    asset = new JSONObject(dbJson);
                }
            } catch (JSONException unreadable) {
                // an unreadable stored copy leaves the bundled one in use
            }
            // Works on a reparsed copy of the chosen object. getJSONArray throws for a group that
            // is absent from "data", which sends control to the outer catch.
            JSONObject json_object = new JSONObject(asset.toString());
            JSONObject data = json_object.getJSONObject("data");
            JSONArray group_apps = data.getJSONArray(group);
            result = new ArrayList<>();
            for (int i = 0; i < group_apps.length(); i++) {
                JSONObject obj = group_apps.getJSONObject(i);
                // Every row gets the same tab drawable, loaded again for each entry.
                result.add(new AppsAdapter.App(ContextCompat.getDrawable(context, icon), obj.getString("name"), obj.getString("package")));
            }
        } catch (Exception ignored) {
            return null;
        }
        return result;
    }

    /**
     * Joins the asset's lines with their line breaks dropped, which JSON parsing accepts because
     * breaks only separate tokens. An IOException is swallowed and the text read so far is
     * returned; that text then fails parsing in initApps, which returns null.
     */
    private static String readResource(Context context, String file_path) {

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file_path)));
            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                builder.append(nextLine);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                // Closing the reader in finally releases the asset stream whether reading
                // succeeded or failed.
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
        }
        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apps, container, false);
        // Read from the arguments, not from the constructor fields, so a fragment re-created
        // through the no-arg constructor still knows its tab.
        group = requireArguments().getString("group");
        icon = requireArguments().getInt("icon");

        recycler = view.findViewById(R.id.recycler_view);
        // The list stays hidden until onPostExecute swaps it in for the wait screen.
        recycler.setVisibility(View.GONE);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The load then runs on AdapterTask, off the UI thread.
        wait_screen = view.findViewById(R.id.wait_screen);
        // 数据预加载与UI分离

        new AdapterTask(this).execute(group, icon);

        return view;
    }

    /**
     * Its parameters arrive as (group String, icon Integer) boxed as Object. The weak reference
     * lets the fragment be collected if the screen closes mid-load; both steps check for that
     * case.
     */
    private static class AdapterTask extends AsyncTask<Object, String, String> {

        private final WeakReference<AppsFragment> weakReference;

        private AdapterTask(AppsFragment fragment) {
            super();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Object... strings) {

            AppsFragment fragment = weakReference.get();
            Context context = fragment == null ? null : fragment.getContext();
            if (context == null) return ""; // the screen was left before the load began

            // The casts follow the order given to execute: the group first, then the icon id
            // unboxed from Integer.
            List<AppsAdapter.App> apps = initApps(context, (String) strings[0], (int) strings[1]);

            if (apps != null) {

                // Case-insensitive ordering puts, for example, "apple" before "Zoom".
                Collections.sort(apps, (a1, a2) -> a1.appName.compareToIgnoreCase(a2.appName));

                // AsyncTask makes fields set in doInBackground visible in onPostExecute, so this
                // write needs no extra synchronization.
                fragment.adapter = new AppsAdapter(context, apps);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String unused) {

            super.onPostExecute(unused);

            AppsFragment fragment = weakReference.get();
            if (fragment == null) return; // the screen was left and collected
            fragment.wait_screen.setVisibility(View.GONE);
            // A null adapter from a failed load leaves the list empty but visible.
            fragment.recycler.setAdapter(fragment.adapter);
            fragment.recycler.setVisibility(View.VISIBLE);
        }
    }
}
