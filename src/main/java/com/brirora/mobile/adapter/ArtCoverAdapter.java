/*
 * Pages album cover images for a list of playlist tracks in a ViewPager, one page per track in the
 * list. Each page is a new ImageView that Picasso fills from the track's album images. Setting the
 * metadata or the current track number stores it and calls notifyDataSetChanged. Page content
 * depends only on the track list.
 */
package com.brirora.mobile.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.spotify.sdk.android.player.Metadata;
import com.squareup.picasso.Picasso;

import java.util.List;

import kaaes.spotify.webapi.android.models.Image;
import kaaes.spotify.webapi.android.models.PlaylistTrack;

public class ArtCoverAdapter extends PagerAdapter {

    private Context context;
    private int totalTracks;
    private List<PlaylistTrack> tracks;
    private Metadata metadata;
    private long currentTrackNumber;

    public ArtCoverAdapter(Context context, List<PlaylistTrack> tracks, int totalTracks) {
        this.context = context;
        this.totalTracks = totalTracks;
        this.tracks = tracks;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
        notifyDataSetChanged();
    }

    public void setCurrentTrackNumber(long currentTrackNumber) {
        this.currentTrackNumber = currentTrackNumber;
        notifyDataSetChanged();
    }

    public long getCurrentTrackNumber() {
        return this.currentTrackNumber;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the ImageViews themselves, returned as keys by instantiateItem, so an identity
        // comparison matches a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The second image when the album has two or more, else its only one; an album with none
        // gives a page with no image.
        List<Image> images = tracks.get(position).track.album.images;
        String albumCoverUri = images.isEmpty() ? null : images.get(Math.min(1, images.size() - 1)).url;

        ImageView img = new ImageView(context);
        // The view id is the page position, so no two pages of this adapter share an id.
        img.setId(position);

        container.addView(img);

        Picasso.with(context).load(albumCoverUri).into(img);
        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added, using the object it returned as the page
        // key.
        container.removeView((View) object);
    }
}
