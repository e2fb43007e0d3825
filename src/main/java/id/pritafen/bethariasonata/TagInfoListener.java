package id.pritafen.bethariasonata;

/**
 * Receives the tags read from an audio file.
 */
public interface TagInfoListener
{
    /**
     * @param info The tags, or null when the file has none.
     */
    void onInfoLoaded(TagInfo info);
}
