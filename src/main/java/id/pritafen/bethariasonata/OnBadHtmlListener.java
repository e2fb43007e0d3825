package id.pritafen.bethariasonata;

/**
 * Receives the outcome of BadHtmlTask, together with the stream whose status page was bad.
 */
public interface OnBadHtmlListener extends ExpandTask.Callback
{
    /**
     * @param uri The URI of the stream whose status page was not a status page, or null.
     * @param info The stream's status, or TrackInfo.empty() when there is none.
     */
    void onBadHtml(String uri, TrackInfo info);

    /**
     * A good status page: no bad stream URI.
     */
    @Override
    default void onTrackInfo(TrackInfo info)
    {
        onBadHtml(null, info);
    }
}
