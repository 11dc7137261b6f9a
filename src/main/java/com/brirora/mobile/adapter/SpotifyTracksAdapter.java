/*
 * Lists a playlist's tracks in a RecyclerView. Each row shows the album image, the track name, the
 * artists joined by commas and a toggle button. On bind, the toggle is checked when the first
 * stored Playlist in Realm holds a Track with the same id. A tap on the toggle reports ADD when
 * the button has just become checked and REMOVE when it has become unchecked. The report carries
 * the row's track and position and goes to the listener that each holder copies from the adapter
 * at bind time.
 */
package com.brirora.mobile.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbsoft.typefacehelper.TypefaceHelper;
import com.squareup.picasso.Picasso;
import com.brirora.mobile.R;
import com.brirora.mobile.spotify.realm.model.Playlist;
import com.brirora.mobile.spotify.realm.model.Track;

import io.realm.Realm;

import java.util.List;

import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class SpotifyTracksAdapter extends RecyclerView.Adapter<SpotifyTracksAdapter.ViewHolder> {

    private Realm realm;

    /**
     * Direction of a toggle tap, taken from the button's checked state after the tap.
     */
    public enum TrackAction {
        ADD,
        REMOVE
    }

    public interface OnTrackActionButtonClickListener {
        void onClick(TrackAction action, PlaylistTrack track, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Overwritten on each bind together with clickListener, so a recycled holder reports the
         * track it currently shows.
         */
        public PlaylistTrack track;
        public ToggleButton actionButton;
        public TextView trackName;
        public TextView trackAuthors;
        public ImageView imageView;
        public OnTrackActionButtonClickListener clickListener;

        public ViewHolder(RelativeLayout container) {
            super(container);
            this.imageView = (ImageView) container.findViewById(R.id.track_item_image);
            this.trackName = (TextView) container.findViewById(R.id.track_item_title);
            this.trackAuthors = (TextView) container.findViewById(R.id.track_item_author);
            this.actionButton = (ToggleButton) container.findViewById(R.id.track_item_action_button);
            actionButton.setOnClickListener(this);
            TypefaceHelper.typeface(container);
        }

        @Override
        public void onClick(View view) {
            // A listener set on the adapter reaches a row only when that row is next bound.
            if (clickListener != null) {
                clickListener.onClick(actionButton.isChecked() ?  TrackAction.ADD : TrackAction.REMOVE, track, getAdapterPosition());
            }
        }
    }

    private List<PlaylistTrack> dataSet;
    private LayoutInflater inflater;
    private OnTrackActionButtonClickListener listener;

    /**
     * The Realm is only read here, to set toggle states; this adapter never closes it.
     */
    public SpotifyTracksAdapter(Context context, List<PlaylistTrack> dataSet, Realm realm) {
        this.dataSet = dataSet;
        this.inflater = LayoutInflater.from(context);
        this.realm = realm;
    }

    /**
     * Only rows bound after this call receive the new listener.
     */
    public void setOnTrackActionButtonClickListener(OnTrackActionButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public SpotifyTracksAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflater.inflate(R.layout.tracks_adapter_item, viewGroup, false);
        return new ViewHolder((RelativeLayout) v);
    }

    @Override
    public void onBindViewHolder(SpotifyTracksAdapter.ViewHolder holder, final int position) {
        PlaylistTrack track = dataSet.get(position);
        // The last image is taken, which for Spotify lists is usually the smallest size; albums
        // with none clear the recycled image.
        if (!track.track.album.images.isEmpty()) {
            Context ctx = holder.imageView.getContext();
            Image img = track.track.album.images.get(track.track.album.images.size() - 1);
            Uri imgUri = Uri.parse(img.url);
            Picasso.with(ctx).load(imgUri).into(holder.imageView);
        } else {
            Picasso.with(holder.imageView.getContext()).load((Uri) null).into(holder.imageView);
        }
        holder.track = track;
        holder.trackName.setText(track.track.name);

        // Fetch Authors and Append
        StringBuilder sb = new StringBuilder();
        // Example: artists A, B and C give "A, B, C"; a single artist gives just its name; a track
        // with no artists gives an empty line.
        for (int i =0; i < track.track.artists.size(); i++) {
            ArtistSimple artistSimple = track.track.artists.get(i);
            sb.append(artistSimple.name);
            if (i != track.track.artists.size() - 1) {
                sb.append(", ");
            }
        }
        holder.trackAuthors.setText(sb.toString());
        // Keeps the author line to a single line that ends in an ellipsis when the names overflow.
        holder.trackAuthors.setEllipsize(TextUtils.TruncateAt.END);
        holder.trackAuthors.setHorizontallyScrolling(true);
        holder.trackAuthors.setMaxLines(1);

        // Check Realm for Toggle Button state
        if (realm != null && !realm.isClosed()) {
            // Only the first stored Playlist is checked, so the toggle shows membership in that
            // one playlist.
            Playlist existingPlaylist = realm.where(Playlist.class).findFirst();
            Track existingItem = null;
            if (existingPlaylist != null) {
                existingItem = existingPlaylist.getTracks().where()
                        .equalTo("id", track.track.id)
                        .findFirst();
            }
            // Example: a track whose id is among the stored playlist's tracks shows checked; with
            // no stored playlist, every toggle is unchecked.
            holder.actionButton.setChecked(existingItem != null);
        }

        holder.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        return dataSet != null ?  dataSet.size() : 0;
    }

}
