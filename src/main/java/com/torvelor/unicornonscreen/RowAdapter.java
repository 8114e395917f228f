/*
 * Fills list rows from an array of AppInfo entries. Each row inflates the rowlay layout once and
 * caches its icon, title and description views in a ViewHolder set as the row's tag. Each call to
 * getView then copies that entry's text and icon resource into the cached views. Recycled rows are
 * reused only when they carry a tag, so the tag must always be a ViewHolder.
 */
package com.torvelor.unicornonscreen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelor.unicornonscreen.apps.AppInfo;

public class RowAdapter extends ArrayAdapter<AppInfo> {

    private Resources resources;
    /**
     * getView reads entries from this array by position rather than through the superclass.
     */
    private AppInfo[] items;
    private Context context;

    private String cachedText = null;

    public RowAdapter(Context context, int textViewResourceId, AppInfo[] items) {
        super(context, textViewResourceId, items);
        this.items = items;
        resources = context.getResources();
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row without a tag is inflated again, because the holder read from getTag()
        // below would otherwise be null.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's layout parameters from rowlay are not
            // applied.
            v = vi.inflate(R.layout.rowlay, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.imageview_icon);
            holder.title = (TextView) v.findViewById(R.id.textview_title);
            holder.description = (TextView) v.findViewById(R.id.textview_description);
            v.setTag(holder);
        }

        AppInfo info = items[position];
        // A null entry leaves the row showing whatever a recycled view last displayed.
        if (info != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            holder.title.setText(info.title);
            holder.description.setText(info.description);
            holder.icon.setImageResource(info.iconRes);
        }

        return v;
    }

    static class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }
}
