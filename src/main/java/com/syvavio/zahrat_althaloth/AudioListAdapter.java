/*
 * Binds each track of a Playlist to a row. The current track gets an activated row and a bold
 * title, an empty description is hidden, and a download label comes from the cache service once
 * one is set. Row taps and context-menu requests go back to the two listeners as adapter
 * positions. setPlaylist swaps the list and redraws every row.
 */
package com.syvavio.zahrat_althaloth;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The play list's tracks, one row each, with the current one marked and each one's download status. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    Playlist playlist;
    /** The download cache, once the activity is bound to it. */
    CacheServiceApi cache;
    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no play list there are no rows, so onBindViewHolder only runs once a play list is
        // present.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item.displayTitle());
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // 0 means no label; any other value is a string resource id.
        int status = 0;
        // Only remote tracks can be downloaded. Asset tracks, and every row while no cache is
        // bound, show no label.
        if (cache != null && item.isDownloadable()) {
            CacheItem cacheItem = cache.getItem(item.uri);
            // A queued or running download shows as downloading even when a kept copy exists.
            // After that, keep alone decides the downloaded label, not whether a file name is
            // stored.
            if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING)
                status = R.string.status_downloading;
            else if (cacheItem.keep)
                status = R.string.status_downloaded;
        }
        // Setting an empty, hidden label keeps a recycled row from showing the status of the track
        // it held before.
        holder.status.setText(status != 0 ? holder.itemView.getContext().getString(status) : "");
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            status = view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the time of the tap, which can differ
            // from the position it was bound at after the data changes.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
