package id.pritafen.bethariasonata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status page, "/7.html" on the stream's server. Its body holds one line
 * "current listeners,status (1 online, 0 offline),peak listeners,max listeners,unique
 * listeners,bitrate,song title". Any other answer is bad HTML: the listener gets the stream's URI
 * with empty info. A stream that cannot be reached gives empty info without a URI.
 */
public class BadHtmlTask extends ExpandTask<String>
{
    /**
     * The error code of a status page that is not one.
     */
    static final int BAD_HTML = -1;

    /**
     * Receives the status as resolved info, after an error for a bad status page.
     */
    public interface Listener extends OnBadHtmlListener
    {
        void onItemResolved(TrackInfo info);

        /**
         * @param uri The URI of the stream whose status page is bad.
         * @param code The error code, BAD_HTML.
         */
        void onItemError(String uri, int code);

        @Override
        default void onBadHtml(String uri, TrackInfo info)
        {
            if (uri != null)
            {
                onItemError(uri, BAD_HTML);
            }
            onItemResolved(info);
        }
    }

    private final OnBadHtmlListener listener;

    /**
     * The stream URI when its status page was bad.
     */
    private String badUri;

    public BadHtmlTask(OnBadHtmlListener listener)
    {
        super(listener);
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The status page is served to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                TrackInfo info = null;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    info = parse(readPage(connection));
                }
                if (info == null)
                {
                    badUri = uris[0];
                    return TrackInfo.empty();
                }
                return info;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException ex)
        {
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (badUri != null)
        {
            listener.onBadHtml(badUri, info);
        }
        else
        {
            super.onPostExecute(info);
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException
    {
        StringBuilder page = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                page.append(line);
            }
        }
        return page.toString();
    }

    /**
     * @return The status in the page's body, or null when the page is not a status page.
     */
    private static TrackInfo parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start))
        {
            return null;
        }
        // The song title is last, so commas in it stay in it.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7)
        {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
        info.title = fields[6].trim();
        return info;
    }
}
