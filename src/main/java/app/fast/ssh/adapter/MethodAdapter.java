/*
 * Adapter that draws each SpinnerItem as a method_model row with an icon, name and description,
 * plus a check image on the one row whose index equals position. getView reuses convertView rows
 * through a ViewHolder stored as the view tag. setPosition only records the index, so the marker
 * moves once rows are drawn again. Row 0 is marked until setPosition is called.
 */
package app.fast.ssh.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.fast.ssh.R;

import java.util.List;

public class MethodAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Index of the row that shows the selected marker; starts at 0.
     */
    private int position = 0;
    private final List<SpinnerItem> itemList;

    public MethodAdapter(Context mContext, List<SpinnerItem> itemList) {
        this.mContext = mContext;
        this.itemList = itemList;
    }

    private int getImageResourceId(String imageName) {
        // Looks up the drawable named icon_method in the app's own package; getIdentifier returns
        // 0 when no such resource exists.
        return mContext.getResources().getIdentifier("icon_method", "drawable", mContext.getPackageName());
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Only a newly inflated row needs its child views looked up and stored as the tag; a
            // recycled row reads them back through getTag.
            view = LayoutInflater.from(mContext).inflate(R.layout.method_model, null);
            viewHolder = new ViewHolder();
            viewHolder.server_flag = view.findViewById(R.id.server_flag);
            viewHolder.server_name = view.findViewById(R.id.server_name);
            viewHolder.server_description = view.findViewById(R.id.server_description);
            viewHolder.select_image = view.findViewById(R.id.select_image);
            view.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) view.getTag();

        SpinnerItem item = itemList.get(i);
        // item.flag must not be null, because toLowerCase is called on it before the lookup.
        viewHolder.server_flag.setImageResource(getImageResourceId(item.flag.toLowerCase()));
        viewHolder.server_name.setText(item.name);
        viewHolder.server_description.setText(item.description);

        // Only the selected row sets the marker image; the others are made INVISIBLE rather than
        // GONE, so every row keeps the same layout space.
        if (i == position) {
            viewHolder.select_image.setVisibility(View.VISIBLE);
            viewHolder.select_image.setImageResource(R.drawable.icon_selected);
        } else
            viewHolder.select_image.setVisibility(View.INVISIBLE);

        return view;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private static class ViewHolder {
        ImageView server_flag;
        TextView server_name;
        TextView server_description;
        ImageView select_image;
    }

    public static class SpinnerItem {
        public String flag;
        public String name;
        public String description;
        public String conf;
    }
}
