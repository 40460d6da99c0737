/*
 * getView turns each playlist index into a row, reusing recycled rows through the RowHolder kept
 * in each row's tag so the views are looked up only once per row. getCount and getItem read the
 * playlist held at that moment, and a null playlist gives an empty list. setPlaylist and
 * setCacheStore swap the sources and redraw the list.
 */
package com.mivorio.dev94720.app367480;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the podcast list, one per playlist track: the title, the track's cache state and its
 * saved position, with a mark on the playlist's current track. Without a cache store only the
 * titles and the mark are shown.
 */
public class PodcastListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final Context context;
    private Playlist playlist;
    private CacheStore cacheStore;

    public PodcastListAdapter(Context context, Playlist playlist, CacheStore cacheStore)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cacheStore = cacheStore;
    }

    /**
     * A null playlist is accepted and gives an empty list on the redraw.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null store hides the status and position of every row from the next redraw.
     */
    public void setCacheStore(CacheStore cacheStore)
    {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return playlist != null ? playlist.getSize() : 0;
    }

    /**
     * The AudioItem at that playlist index, or null.
     */
    @Override
    public Object getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the index, so it belongs to a place in the list, not to a track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        RowHolder holder;
        // Only a row whose tag is a RowHolder is reused; any other view is replaced by a fresh
        // inflate, so the cast below cannot fail.
        if (row == null || !(row.getTag() instanceof RowHolder))
        {
            row = inflater.inflate(R.layout.podcast_list_item, parent, false);
            holder = new RowHolder(row);
            row.setTag(holder);
        }
        else
        {
            holder = (RowHolder) row.getTag();
        }

        AudioItem item = (AudioItem) getItem(position);
        String title = "";
        String status = "";
        String progress = "";
        if (item != null)
        {
            title = item.getTitle();
            // An untitled track shows its url, or nothing when that is null too.
            if (title == null || title.length() == 0)
            {
                title = item.getUrl() != null ? item.getUrl() : "";
            }
            if (cacheStore != null)
            {
                CacheStatus state = cacheStore.getState(item.getUrl());
                // NONE and READY leave the status blank; only the states between them show a
                // label.
                if (state != null && state != CacheStatus.NONE && state != CacheStatus.READY)
                {
                    status = state.getLabel(context);
                }
                int savedPosition = cacheStore.getInt(item.getUrl());
                // The saved position is in milliseconds and shows only above 0; e.g. 90000 with a
                // 300-second track gives formatMillis(90000) + " / " + formatSeconds(300).
                if (savedPosition > 0)
                {
                    progress = Formatter.formatMillis(savedPosition);
                    if (item.getDurationSeconds() > 0)
                    {
                        progress += " / " + Formatter.formatSeconds(item.getDurationSeconds());
                    }
                }
            }
        }

        // Every field is set on each call because a recycled row still holds the texts of its last
        // position.
        holder.title.setText(title);
        holder.status.setText(status);
        holder.position.setText(progress);
        holder.position.setVisibility(progress.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // INVISIBLE keeps the mark's space in unmarked rows, while GONE above drops an empty
        // position line entirely.
        holder.currentIndicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);

        return row;
    }

    /**
     * The views of one row.
     */
    static final class RowHolder extends BaseHolder
    {
        final TextView title;
        final TextView status;
        final TextView position;
        final View currentIndicator;

        RowHolder(View row)
        {
            this.title = row.findViewById(R.id.podcast_title);
            this.status = row.findViewById(R.id.podcast_status);
            this.position = row.findViewById(R.id.podcast_position);
            this.currentIndicator = row.findViewById(R.id.current_indicator);
        }
    }
}
