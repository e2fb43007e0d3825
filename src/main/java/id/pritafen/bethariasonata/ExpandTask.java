package id.pritafen.bethariasonata;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base of the background tasks that collect track info for the track info dialog. The result
 * goes to the callback on the main thread.
 */
public abstract class ExpandTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    /**
     * Receives the collected track info.
     */
    public interface Callback
    {
        void onTrackInfo(TrackInfo info);
    }

    private final Callback callback;

    ExpandTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }

    /**
     * Reads the tags at the start of an audio file: a RIFF WAVE file's format chunk (bitrate) and
     * LIST INFO chunk (INAM, IART, IPRD, ICRD), or an ID3v2.3/2.4 tag (TIT2, TPE1, TALB, TYER or
     * TDRC). Other data gives info without tags.
     *
     * @param stream The file's data from its first byte.
     * @return The info read; the file counts as online.
     */
    static TrackInfo readTags(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        TrackInfo info = new TrackInfo();
        TagInfo tags = new TagInfo();
        info.online = 1;
        byte[] head = new byte[12];
        in.readFully(head);
        if (startsWith(head, 0, "RIFF") && startsWith(head, 8, "WAVE"))
        {
            try
            {
                byte[] chunk = new byte[8];
                while (true)
                {
                    in.readFully(chunk);
                    long size = littleEndian(chunk, 4) & 0xffffffffL;
                    if (startsWith(chunk, 0, "fmt ") || startsWith(chunk, 0, "LIST"))
                    {
                        byte[] data = new byte[(int) size];
                        in.readFully(data);
                        if (startsWith(chunk, 0, "fmt "))
                        {
                            // The byte rate follows format, channels and sample rate.
                            info.bitrate = littleEndian(data, 8) * 8 / 1000;
                        }
                        else if (startsWith(data, 0, "INFO"))
                        {
                            readInfoChunk(data, info, tags);
                        }
                    }
                    else
                    {
                        skip(in, size);
                    }
                    // Chunks start on even offsets.
                    skip(in, size & 1);
                }
            }
            catch (EOFException end)
            {
                // The chunks read so far give the info.
            }
        }
        else if (startsWith(head, 0, "ID3") && (head[3] >= 3))
        {
            // The tag body follows the 10 byte header; two of its bytes are already read.
            byte[] tag = new byte[syncSafe(head, 6)];
            System.arraycopy(head, 10, tag, 0, 2);
            in.readFully(tag, 2, tag.length - 2);
            readId3Frames(tag, head[3], info, tags);
        }
        info.description = join(join(tags.artist, tags.album), tags.year);
        return info;
    }

    private static void readInfoChunk(byte[] data, TrackInfo info, TagInfo tags)
    {
        int pos = 4;
        while (pos + 8 <= data.length)
        {
            int size = littleEndian(data, pos + 4);
            String text = text(data, pos + 8, Math.min(size, data.length - pos - 8),
                    StandardCharsets.UTF_8);
            if (startsWith(data, pos, "INAM"))
            {
                info.title = text;
            }
            else if (startsWith(data, pos, "IART"))
            {
                tags.artist = text;
            }
            else if (startsWith(data, pos, "IPRD"))
            {
                tags.album = text;
            }
            else if (startsWith(data, pos, "ICRD"))
            {
                tags.year = text;
            }
            pos += 8 + size + (size & 1);
        }
    }

    private static void readId3Frames(byte[] tag, int version, TrackInfo info, TagInfo tags)
    {
        int pos = 0;
        while ((pos + 10 <= tag.length) && (tag[pos] != 0))
        {
            // ID3v2.4 frame sizes are sync-safe, ID3v2.3 ones plain.
            int size = (version >= 4) ? syncSafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            if ((size <= 0) || (pos + 10 + size > tag.length))
            {
                break;
            }
            if (tag[pos] == 'T')
            {
                Charset[] encodings = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                        StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                String text = text(tag, pos + 11, size - 1, encodings[tag[pos + 10] & 3]);
                if (startsWith(tag, pos, "TIT2"))
                {
                    info.title = text;
                }
                else if (startsWith(tag, pos, "TPE1"))
                {
                    tags.artist = text;
                }
                else if (startsWith(tag, pos, "TALB"))
                {
                    tags.album = text;
                }
                else if (startsWith(tag, pos, "TYER") || startsWith(tag, pos, "TDRC"))
                {
                    tags.year = text;
                }
            }
            pos += 10 + size;
        }
    }

    /**
     * @return The text up to its first NUL character.
     */
    private static String text(byte[] data, int offset, int length, Charset charset)
    {
        String text = new String(data, offset, length, charset);
        int end = text.indexOf('\0');
        return (end >= 0) ? text.substring(0, end) : text;
    }

    /**
     * @return The parts that are set, joined by ", ", or null when none is.
     */
    private static String join(String first, String second)
    {
        if ((first == null) || (first.length() == 0))
        {
            return second;
        }
        if ((second == null) || (second.length() == 0))
        {
            return first;
        }
        return first + ", " + second;
    }

    private static void skip(InputStream in, long count) throws IOException
    {
        while (count > 0)
        {
            long skipped = in.skip(count);
            if (skipped <= 0)
            {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    private static boolean startsWith(byte[] data, int offset, String id)
    {
        return (data.length >= offset + id.length())
                && new String(data, offset, id.length(), StandardCharsets.ISO_8859_1).equals(id);
    }

    private static int littleEndian(byte[] data, int offset)
    {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    private static int bigEndian(byte[] data, int offset)
    {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static int syncSafe(byte[] data, int offset)
    {
        return ((data[offset] & 0x7f) << 21) | ((data[offset + 1] & 0x7f) << 14)
                | ((data[offset + 2] & 0x7f) << 7) | (data[offset + 3] & 0x7f);
    }
}
