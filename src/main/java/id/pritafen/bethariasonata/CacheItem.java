package id.pritafen.bethariasonata;

import android.content.Context;

/**
 * One entry of an AudioCacheMap, kept under the URI it was downloaded from. filePath is the
 * absolute path of the downloaded file, pinned tells that the file is in the cache, progress is
 * the stored playback position in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR;

        /**
         * The text shown for this status. NONE has no text.
         */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case READY:
                    return context.getString(R.string.status_ready);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                default:
                    return "";
            }
        }
    }

    String filePath = "";
    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    int progress;

    /**
     * A new entry: no file, not pinned, status NONE, position 0.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy, so a map handing out or taking in an entry shares no state with another map.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.pinned = pinned;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
