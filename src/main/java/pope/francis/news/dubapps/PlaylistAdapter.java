/*
 * Binds each item of a Playlist to a RecyclerView row inflated from the layout id passed in. The
 * playlist and cache may be null and can be replaced through their setters, which rebind every
 * row. A null playlist gives zero rows, and a null cache gives status NONE and no progress bar.
 * Each bind reads the item, the playlist's current index and state, and the cache's status and
 * progress for the item's url, while Row forwards taps and menu requests with its adapter
 * position.
 */
package pope.francis.news.dubapps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * The rows of a podcast's episodes: title, date, cache status and how far it was listened to, the
 * current track in bold with the player's state. A tap opens the episode; a long press offers its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface EpisodeClickListener {
        void openEpisode(int trackIndex);
    }

    public interface ItemMenuListener {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Layout id for every row; it must contain the four view ids that Row looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ItemMenuListener menuListener,
                           Playlist playlist, AudioCacheApi cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the count, the items and the current index may all differ.
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        // Rebinds all rows so that status and progress come from the new cache.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new Row(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // RecyclerView binds only positions below getItemCount, so playlist is non-null here.
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        Date date = DateParser.parse(item.pubDate);
        // When DateParser returns null, the raw pubDate text is shown instead.
        row.date.setText(date != null ? DateFormat.getDateInstance().format(date) : item.pubDate);
        CacheItem.Status status = cache != null ? cache.getStatus(item.url) : CacheItem.Status.NONE;
        // When the player is Stopped, the current row keeps its cache status; Paused gives PAUSED
        // and any other state gives PLAYING.
        if (position == playlist.getCurrentIndex() && playlist.state != AudioService.PlaybackState.Stopped) {
            // The player's state shows on its track
            status = playlist.state == AudioService.PlaybackState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.PLAYING;
        }
        row.status.setText(status.getText(context));
        int listened = cache != null ? cache.getProgress(item.url) : -1;
        // With no cache, listened is -1; a duration of 0 or less also hides the bar.
        row.progress.setVisibility(listened > 0 && item.duration > 0 ? View.VISIBLE : View.GONE);
        // The bar counts in thousandths of duration: a duration of 90 gives max 90000, so progress
        // 45000 shows half.
        row.progress.setMax(item.duration * 1000);
        row.progress.setProgress(listened);
    }

    final class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;
        final ProgressBar progress;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.title_text);
            date = view.findViewById(R.id.date_text);
            status = view.findViewById(R.id.status_text);
            progress = view.findViewById(R.id.download_progress);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it matches the list as it is now rather than as
            // it was at bind.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
