package id.pritafen.bethariasonata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags at the start of a remote file (an http URL) or a local one (an absolute path).
 * A file that cannot be read gives empty info.
 */
public class TrackInfoFetchTask extends ExpandTask<String>
{
    public TrackInfoFetchTask(ExpandTask.Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try
        {
            URL url = uris[0].startsWith("/") ? new File(uris[0]).toURI().toURL() : new URL(uris[0]);
            try (InputStream in = url.openStream())
            {
                return readTags(in);
            }
        }
        catch (IOException ex)
        {
            return TrackInfo.empty();
        }
    }
}
