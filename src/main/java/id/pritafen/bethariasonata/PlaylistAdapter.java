package id.pritafen.bethariasonata;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * List adapter of the podcast screen: each episode row shows its title, its date relative to now
 * and its cache status, read from the cache service while one is set.
 */
public class PlaylistAdapter extends ItemCallbacks {

    private CacheBinder cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, CacheBinder cacheService) {
        super(context, clickListener, menuListener, playlist, R.layout.audio_list_row_podcast38749);
        this.cacheService = cacheService;
    }

    /**
     * Sets the cache service the statuses are read from; null shows no status.
     */
    public void setCacheService(CacheBinder cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AudioItem item = getItem(position);
        if (holder.dateView != null) {
            // As on the episode screen: a relative span, or the raw text DateParser cannot read.
            String dateText = "";
            if (item != null && item.pubDate != null && item.pubDate.length() > 0) {
                Date pubDate = DateParser.parse(item.pubDate);
                if (pubDate != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText = item.pubDate;
                }
            }
            holder.dateView.setText(dateText);
        }
        if (holder.statusView != null) {
            CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
            if (item != null && cacheService != null) {
                status = cacheService.getStatus(item.uri);
            }
            // As on the episode screen, STOPPED and READY show no text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                holder.statusView.setText("");
            } else {
                holder.statusView.setText(status.getLabel(context));
            }
        }
    }
}
