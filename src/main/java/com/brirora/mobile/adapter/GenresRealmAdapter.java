/*
 * Binds stored curated playlists to a RecyclerView, one genre row per playlist in the Realm
 * results. Each row shows the genre name in the playlist's color and paints a border view with the
 * same color. It shows an update mark while the playlist is flagged as not seen. The holder keeps
 * the bound playlist so that click handlers can read it from the row.
 */
package com.brirora.mobile.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.brirora.mobile.R;
import com.brirora.mobile.a22tracks.realm.model.CuratedPlaylist;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

public class GenresRealmAdapter extends RealmRecyclerViewAdapter<CuratedPlaylist, GenresRealmAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Replaced on every bind, so it always names the playlist the row currently shows.
         */
        public CuratedPlaylist playlistItem;
        public TextView viewName;
        public View updateSignView;
        public View borderView;

        public ViewHolder(RelativeLayout container) {
            super(container);
            this.viewName = (TextView) container.findViewById(R.id.genres_adapter_item_name);
            this.updateSignView = container.findViewById(R.id.genres_adapter_item_updated_sign);
            this.borderView = container.findViewById(R.id.genres_adapter_item_name_border);
            // Applies the typefaces registered at application start to the row's text.
            TypefaceHelper.typeface(container);
        }
    }

    public GenresRealmAdapter(Activity context, RealmResults<CuratedPlaylist> items) {
        // The true flag makes the adapter refresh by itself when the underlying results change.
        super(context, items, true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = inflater.inflate(R.layout.genres_adapter_item, parent, false);

        return new ViewHolder((RelativeLayout) v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        CuratedPlaylist playListItem = getData().get(position);
        // For example, "#FF0000" gives red text and a red border, while an unknown color name is
        // rejected by parseColor and leaves both white.
        int color = Color.WHITE;
        try {
            color = Color.parseColor(playListItem.getColor());
        } catch (IllegalArgumentException e) {
            // silence used cuz this means the color could not be parsed and also cuz the fallback color is white
        }
        viewHolder.playlistItem = playListItem;
        viewHolder.viewName.setText(playListItem.getGenre());
        viewHolder.viewName.setTextColor(color);
        viewHolder.borderView.setBackgroundColor(color);
        // Both branches set visibility, because a recycled row would otherwise keep the mark of
        // the playlist it showed before.
        if (playListItem.isNotSeen()) {
            viewHolder.updateSignView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.updateSignView.setVisibility(View.GONE);
        }
    }
}
