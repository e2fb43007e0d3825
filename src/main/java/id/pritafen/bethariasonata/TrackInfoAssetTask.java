package id.pritafen.bethariasonata;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset through its file descriptor. An asset that cannot be read
 * gives empty info.
 */
public class TrackInfoAssetTask extends ExpandTask<AssetFileDescriptor>
{
    public TrackInfoAssetTask(ExpandTask.Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        // Closing the stream also closes the descriptor.
        try (InputStream in = descriptors[0].createInputStream())
        {
            return readTags(in);
        }
        catch (IOException ex)
        {
            return TrackInfo.empty();
        }
    }
}
