package id.pritafen.bethariasonata;

/**
 * What the track info dialog shows beyond the item itself: a live stream's status (listeners,
 * bitrate, the song now playing) or the tags read from a file.
 */
public class TrackInfo
{
    /**
     * The shared "no info" value. The screens compare with it by reference.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * The song now playing on a stream, or the file's title tag.
     */
    String title;

    /**
     * The file's artist, album and year tags.
     */
    String description;

    /**
     * 1 when the stream is up or the file could be read, otherwise 0.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;

    /**
     * Bitrate in kbit/s.
     */
    int bitrate;

    /**
     * @return The shared value that stands for no info.
     */
    static TrackInfo empty()
    {
        return EMPTY;
    }

    /**
     * @return The title and the description that are set, joined by " - ", or "".
     */
    String getDescription()
    {
        if ((title == null) || (title.length() == 0))
        {
            return (description == null) ? "" : description;
        }
        if ((description == null) || (description.length() == 0))
        {
            return title;
        }
        return title + " - " + description;
    }
}
