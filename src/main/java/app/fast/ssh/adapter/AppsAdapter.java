/*
 * Shows a list of App entries (icon, label and package name) in a RecyclerView and opens the app's
 * Play Store details page when a row is tapped. onCreateViewHolder inflates app_view rows, the
 * ViewHolder looks up their child views once, and onBindViewHolder fills them from appList by
 * position and attaches the click handler. The list is kept by reference, so changes the caller
 * makes to it appear only after the adapter is notified.
 */
package app.fast.ssh.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fast.ssh.R;

import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    private final Context context;
    private final List<App> appList;

    public AppsAdapter(Context context, List<App> appList) {
        this.context = context;
        this.appList = appList;
    }

    /**
     * Finds the four row views once per inflated row, so binding a recycled row does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View parent;
        private ImageView app_icon;
        private TextView app_name, app_package;

        public ViewHolder(View view) {
            super(view);
            parent = view.findViewById(R.id.parent);
            app_icon = view.findViewById(R.id.app_icon);
            app_name = view.findViewById(R.id.app_name);
            app_package = view.findViewById(R.id.app_package);
        }
    }

    /**
     * A zero-saturation color matrix draws the icon in grayscale when is_grey is true; passing
     * false clears any filter and restores the original colors.
     */
    private static void greyOut(ImageView imageView, boolean is_grey) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);  //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(is_grey ? cf : null);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id identifies a row only while the list keeps its
        // order.
        return i;
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        final App app = appList.get(i);
        viewHolder.app_icon.setImageDrawable(app.appIcon);
        viewHolder.app_name.setText(app.appName);
        viewHolder.app_package.setText(app.packageName);

        // The listener captures this row's App, and a recycled holder gets a new listener on each
        // bind, so a tap never opens the previous entry's page.
        viewHolder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name fills the id query parameter of the store details URL, and
                // ACTION_VIEW hands that URL to whatever activity handles it.
                final String uriLink = String.format("https://play.google.com/store/apps/details?id=%s", app.packageName);
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriLink));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params but
        // leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.app_view, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * Immutable value for one row, filled in by whoever builds appList.
     */
    public static class App {
        public final Drawable appIcon;
        public final String appName, packageName;

        public App(Drawable appIcon, String appName, String packageName) {
            this.appIcon = appIcon;
            this.appName = appName;
            this.packageName = packageName;
        }
    }
}
