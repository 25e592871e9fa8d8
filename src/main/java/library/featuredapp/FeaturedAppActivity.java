/*
 * Shows a screen of promoted apps: a vertical list filled from one download and a horizontal grid
 * filled from the repository's shared list, with a "new" badge on grid entries not yet tapped.
 * onCreate wires the views first, then a background thread fetches data and hands each result to
 * the UI thread through runOnUiThread. The grid reads the static FeaturedAppRepository.apps, so a
 * list loaded earlier in the same process is shown at once and is not downloaded again. Tapping
 * either view opens the entry through FeaturedAppHelper, and tapping a grid tile also records it
 * as clicked.
 */
package library.featuredapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v17.leanback.widget.HorizontalGridView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dorbera.common.ImageLoader;
import dorbera.common.LibraryUtils;
import dorbera.library.R;

public class FeaturedAppActivity extends Activity {

    /**
     * These are assigned in setupViews, which runs before the loader thread starts, so the UI
     * callbacks posted by that thread find them set.
     */
    FeaturedAppListAdapter appAdapter;
    ListView listView;
    GridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LibraryUtils.init(this);
        setContentView(R.layout.featured_app_activity);

        setupViews();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Captured before any download: true when an earlier run in this process already
                // filled the shared list, in which case the grid is shown from it right away and
                // the featured download below is skipped.
                boolean preDownloaded = FeaturedAppRepository.apps.size() > 0;
                showContent();

                ArrayList<FeaturedAppInfo> apps = FeaturedAppRepository.fetchAppList();
                // The list is posted even when the download yields nothing, since parseApps
                // returns an empty list rather than null.
                updateAppList(apps);

                if (preDownloaded)
                    return;

                // Reached only on a first load; this replaces the shared list, and showContent
                // then runs again to fill the grid.
                FeaturedAppRepository.loadApps();
                showContent();
            }
        }).start();

    }

    private void showContent() {
        // The size check runs on the calling background thread; with an empty list nothing is
        // posted and the content layout keeps its current visibility.
        if (FeaturedAppRepository.apps.size() != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshGrid();
                    findViewById(R.id.featured_app_content_layout).setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void updateAppList(final ArrayList<FeaturedAppInfo> apps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                appAdapter.setItems(apps);
                // Making the content visible here lets the list appear even when the grid has
                // nothing to show.
                findViewById(R.id.featured_app_content_layout).setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupViews() {
        findViewById(R.id.featured_app_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        listView = findViewById(R.id.featured_app_list_view);
        // The header is added before setAdapter and marked not selectable; with a header present
        // the ListView wraps the adapter, so the positions handed to item clicks count the header
        // as well.
        listView.addHeaderView(inflater.inflate(R.layout.featured_app_list_header, null), null, false);


        appAdapter = new FeaturedAppListAdapter(this);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                // adapter.getAdapter() returns the header-wrapping adapter, whose getItem
                // subtracts the header count, so position 1 maps to the first entry rather than
                // the second.
                FeaturedAppHelper.openApp(FeaturedAppActivity.this, (FeaturedAppInfo) adapter.getAdapter().getItem(position));
            }
        });


        gridAdapter = new GridAdapter(this);
        HorizontalGridView grid = findViewById(R.id.hgv);
        grid.setAdapter(gridAdapter);

    }

    /**
     * Checks the size again on the UI thread, reorders the shared list so untapped entries come
     * first, and gives the grid the reordered list.
     */
    private void refreshGrid() {

        if (FeaturedAppRepository.apps.size() > 0) {
            FeaturedAppRepository.sortUnclickedFirst(this);
            // sortUnclickedFirst replaces apps with a new list, so the field must be read after
            // sorting.
            gridAdapter.setItems(FeaturedAppRepository.apps);
        }
    }


    /**
     * Binds grid tiles to the list reference it was last given; each tile shows an icon, a title
     * and a "new" badge that is hidden once the entry's link is recorded as clicked.
     */
    private class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<FeaturedAppInfo> items = new ArrayList<FeaturedAppInfo>();
        private ImageLoader imageLoader;
        private Activity activity;

        GridAdapter(Activity activity) {
            this.activity = activity;
            imageLoader = new ImageLoader(activity, false, ".apps_cache");
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(FeaturedAppActivity.this);
            View v = inflater.inflate(R.layout.featured_app_gird_item, parent, false);
            return new GridViewHolder(v);
        }

        void setItems(ArrayList<FeaturedAppInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final FeaturedAppInfo appInfo = items.get(viewHolder.getAdapterPosition());

            imageLoader.displayImage(appInfo.icon, ((GridViewHolder)viewHolder).image);
            ((GridViewHolder)viewHolder).title.setText(appInfo.title);
            ((GridViewHolder)viewHolder).newBadge.setVisibility(FeaturedAppHelper.isClicked(activity, appInfo.link) ? View.GONE : View.VISIBLE);

            // Marking after opening and then calling notifyDataSetChanged rebinds every tile so
            // the badge disappears; the order is not re-sorted until refreshGrid runs again.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeaturedAppHelper.openApp(FeaturedAppActivity.this, appInfo);
                    FeaturedAppHelper.markClicked(activity, appInfo.link);
                    notifyDataSetChanged();
                }
            });
        }


    }

    /**
     * Holds the three child views of a grid tile so binding does not search the layout again.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView newBadge;
        TextView title;

        GridViewHolder(View v) {
            super(v);
            this.image = v.findViewById(R.id.featured_app_gird_image);
            this.newBadge = v.findViewById(R.id.topapps_gird_item_new);
            this.title = v.findViewById(R.id.featured_app_gird_title);
        }
    }

}
