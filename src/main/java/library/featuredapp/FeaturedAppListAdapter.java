/*
 * Supplies rows for the promoted-app ListView from a list that setItems replaces wholesale; each
 * row shows the title, the description and an icon loaded through ImageLoader.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dorbera.common.ImageLoader;
import dorbera.library.R;

class FeaturedAppListAdapter extends BaseAdapter {

    /**
     * Starts empty so the view can ask for counts before the first setItems; setItems keeps the
     * caller's list rather than copying it.
     */
    private List<FeaturedAppInfo> items = new ArrayList<FeaturedAppInfo>();

    private LayoutInflater inflater = null;

    private ImageLoader imageLoader;

    FeaturedAppListAdapter(Activity activity) {
        this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader(activity.getApplicationContext(), false, ".apps_cache");


    }

    @Override
    public int getCount() {

        // The null guard keeps the count at zero if setItems is handed null.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, since rows carry no stable key.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Reuses the row the ListView passes back and inflates a new one only when none is given.
        if (view == null) {
            view = inflater.inflate(R.layout.featured_app_list_item, null);
        }

        final FeaturedAppInfo appInfo = items.get(position);

        ((TextView) view.findViewById(R.id.featured_app_name)).setText(appInfo.title);
        ((TextView) view.findViewById(R.id.featured_app_description)).setText(appInfo.description);
        imageLoader.displayImage(appInfo.icon, view.findViewById(R.id.featured_app_icon));
        return view;
    }

    void setItems(ArrayList<FeaturedAppInfo> appInfos) {
        items = appInfos;
        notifyDataSetChanged();
    }
}
