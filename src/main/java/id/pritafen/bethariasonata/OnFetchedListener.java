package id.pritafen.bethariasonata;

/**
 * Receives the track info of a file read by TrackInfoFetchTask or TrackInfoAssetTask.
 */
public interface OnFetchedListener extends ExpandTask.Callback
{
    /**
     * @param info The info read, or TrackInfo.empty() when the file could not be read.
     */
    void onFetched(TrackInfo info);

    @Override
    default void onTrackInfo(TrackInfo info)
    {
        onFetched(info);
    }
}
