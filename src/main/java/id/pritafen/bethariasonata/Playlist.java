package id.pritafen.bethariasonata;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The track list of a screen: its items, the current track, the shuffle and repeat modes and the
 * player state, with the resource definition it was built from.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * How the screen set the list up; kept with the playlist.
     */
    public enum PlaylistSource { MANUAL, AUTOMATIC }

    /**
     * Why the list moves on: MANUAL, the user asked for the next track (always moves on);
     * AUTOMATIC, the current track completed (follows the repeat mode).
     */
    public enum PlaylistAddMode { MANUAL, AUTOMATIC }

    String playlistId;
    String name;
    /** Asset folder of the bundled tracks, e.g. "Audio587432/playlist_1". */
    String folder;
    String description;
    String artwork;
    String author;
    String genre;
    /** The feed URL the episodes were read from; null for a list of the resources. */
    String sourceId;
    /** The activity class that shows one item. */
    String itemClassName;
    /** Class name of the screen that owns the list (its id); an item screen's name starts with it. */
    String ownerName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistSource source;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The resource definition the list was built from. */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; drawn by shuffle(). */
    private int[] shuffleOrder;

    int size() {
        return items.size();
    }

    /**
     * Returns null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Whether the track at the index is the one the player is on.
     */
    boolean isPlayable(int index) {
        return isCurrent(index);
    }

    /**
     * First index of an item with the same source and uri, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First index of an item with the uri, or -1.
     */
    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track in play order (sequential or shuffled). After a
     * completed track (AUTOMATIC) ONE_TRACK stays on it; at the end ALL_TRACKS wraps around.
     * Returns false when there is no next track.
     */
    boolean advance(PlaylistAddMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if ((mode == PlaylistAddMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves the current index to the previous track in play order; ALL_TRACKS wraps around.
     * Returns false at the start.
     */
    boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        return step(-1);
    }

    /**
     * Draws a new shuffle order; the current track comes first in it.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Same playlist id.
     */
    boolean isSamePlaylist(Playlist other) {
        return (other != null) && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * The very same object.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Same id and the same item uris in the same order.
     */
    boolean isSameContent(Playlist other) {
        if (!isSamePlaylist(other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the resource definition has an entry ("podcast") that must be expanded.
     */
    static boolean isExpandable(Context context, int trackTypesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < trackTypes.length; i++) {
            if ("podcast".equals(trackTypes[i]) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private boolean step(int direction) {
        int[] order = getPlayOrder();
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        position += direction;
        if ((position < 0) || (position >= order.length)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + order.length) % order.length;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.length != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Builds a playlist from the resource arrays, and expands it: every "podcast" entry is
     * downloaded and read as an RSS feed into its episodes; other entries are copied.
     */
    public static class PlaylistBuilder {
        String playlistId;
        String name;
        String folder;
        String description;
        String artwork;
        String author;
        String genre;
        String itemClassName;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        private String sourceId;
        /** The expanded items; null until expand runs. */
        private List<AudioItem> items;
        private boolean failed;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * The id is the screen's class name.
         */
        PlaylistBuilder(Context context) {
            playlistId = context.getClass().getName();
        }

        PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        PlaylistBuilder loadResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesArrayId);
            titles = resources.getStringArray(titlesArrayId);
            descriptions = resources.getStringArray(descriptionsArrayId);
            trackTypes = resources.getStringArray(trackTypesArrayId);
            return this;
        }

        /**
         * Reads each "podcast" entry's feed into episodes and copies the other entries. A feed
         * that cannot be fetched or read makes build() return null. Stops early when cancelled.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            items = new ArrayList<AudioItem>();
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    if ("podcast".equals(trackTypes[i])) {
                        sourceId = files[i];
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(AudioItem.Source.fromTrackType(trackTypes[i]), files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Returns null when the expansion failed.
         */
        Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.ownerName = playlistId;
            playlist.name = name;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.sourceId = sourceId;
            playlist.itemClassName = itemClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (items != null) {
                playlist.items.addAll(items);
            } else if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    playlist.items.add(new AudioItem(AudioItem.Source.fromTrackType(trackTypes[i]), files[i], titles[i], descriptions[i]));
                }
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not yet expanding.
         */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Downloads an RSS feed and adds each item with an enclosure as a REMOTE track. Empty
         * playlist fields take the channel's title, description, author and image.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                boolean inImage = false;
                int event;
                while (((event = parser.next()) != XmlPullParser.END_DOCUMENT) && !cancelled) {
                    String tag = parser.getName();
                    // RSS's own elements have no namespace; itunes:* have one.
                    boolean rss = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.END_TAG) {
                        if (rss && "item".equals(tag)) {
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        } else if (rss && "image".equals(tag)) {
                            inImage = false;
                        }
                    } else if (event == XmlPullParser.START_TAG) {
                        if (rss && "item".equals(tag)) {
                            item = new AudioItem(AudioItem.Source.REMOTE, null, null, null);
                            item.artist = channelAuthor;
                            item.album = channelTitle;
                        } else if ("image".equals(tag)) {
                            if (rss) {
                                inImage = true;
                            } else if ((artwork == null) && (item == null)) {
                                artwork = parser.getAttributeValue(null, "href");
                            }
                        } else if (rss && "enclosure".equals(tag) && (item != null)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (rss && inImage && "url".equals(tag)) {
                            String url = parser.nextText();
                            if (artwork == null) {
                                artwork = url;
                            }
                        } else if (rss && !inImage && ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag))) {
                            String text = parser.nextText();
                            if (item != null) {
                                if ("title".equals(tag)) {
                                    item.title = text;
                                } else if ("description".equals(tag)) {
                                    item.description = text;
                                } else {
                                    item.pubDate = text;
                                }
                            } else if ("title".equals(tag)) {
                                channelTitle = text;
                                if (name == null) {
                                    name = text;
                                }
                            } else if ("description".equals(tag) && (description == null)) {
                                description = text;
                            }
                        } else if (!rss && "duration".equals(tag) && (item != null)) {
                            item.duration = parseDuration(parser.nextText());
                        } else if (!rss && "author".equals(tag) && (item == null)) {
                            channelAuthor = parser.nextText();
                            if (author == null) {
                                author = channelAuthor;
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "1:02:03", "62:03" or "3723" in seconds; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = (seconds * 60) + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to, and reads it from, a JSON file in the app's private storage. The file
     * keeps its save time in "lastModified", which load reads first.
     */
    public static class PlaylistFile {

        public enum CancelMode { NONE, CANCELLED }

        volatile CancelMode cancelMode = CancelMode.NONE;
        /** Save time in milliseconds. */
        long lastModified;

        private Playlist playlist;
        private JSONObject json;
        private boolean failed;
        private volatile boolean reading;
        private volatile boolean writing;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; text
         * that is no playlist JSON makes hasFailed() true.
         */
        void load(Context context, String filename) throws IOException {
            reading = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = json.getLong("lastModified");
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                reading = false;
            }
        }

        /**
         * The playlist of the file that load read.
         */
        Playlist read(Context context) throws IOException {
            reading = true;
            try {
                Playlist result = new Playlist();
                result.playlistId = getString(json, "playlistId");
                result.ownerName = getString(json, "ownerName");
                result.name = getString(json, "name");
                result.folder = getString(json, "folder");
                result.description = getString(json, "description");
                result.artwork = getString(json, "artwork");
                result.author = getString(json, "author");
                result.genre = getString(json, "genre");
                result.sourceId = getString(json, "sourceId");
                result.itemClassName = getString(json, "itemClassName");
                result.source = getEnum(PlaylistSource.class, getString(json, "source"));
                result.shuffleMode = getEnum(ShuffleMode.class, getString(json, "shuffleMode"));
                result.repeatMode = getEnum(RepeatMode.class, getString(json, "repeatMode"));
                result.files = getStrings(json, "files");
                result.titles = getStrings(json, "titles");
                result.descriptions = getStrings(json, "descriptions");
                result.trackTypes = getStrings(json, "trackTypes");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(getEnum(AudioItem.Source.class, getString(object, "source")),
                            getString(object, "uri"), getString(object, "title"), getString(object, "description"));
                    item.artist = getString(object, "artist");
                    item.album = getString(object, "album");
                    item.year = getString(object, "year");
                    item.pubDate = getString(object, "pubDate");
                    item.duration = object.optInt("duration");
                    result.items.add(item);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                reading = false;
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                lastModified = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("lastModified", lastModified);
                object.put("playlistId", playlist.playlistId);
                object.put("ownerName", playlist.ownerName);
                object.put("name", playlist.name);
                object.put("folder", playlist.folder);
                object.put("description", playlist.description);
                object.put("artwork", playlist.artwork);
                object.put("author", playlist.author);
                object.put("genre", playlist.genre);
                object.put("sourceId", playlist.sourceId);
                object.put("itemClassName", playlist.itemClassName);
                object.put("source", (playlist.source != null) ? playlist.source.name() : null);
                object.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
                object.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
                object.put("files", toArray(playlist.files));
                object.put("titles", toArray(playlist.titles));
                object.put("descriptions", toArray(playlist.descriptions));
                object.put("trackTypes", toArray(playlist.trackTypes));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemObject = new JSONObject();
                    itemObject.put("source", (item.source != null) ? item.source.name() : null);
                    itemObject.put("uri", item.uri);
                    itemObject.put("title", item.title);
                    itemObject.put("description", item.description);
                    itemObject.put("artist", item.artist);
                    itemObject.put("album", item.album);
                    itemObject.put("year", item.year);
                    itemObject.put("pubDate", item.pubDate);
                    itemObject.put("duration", item.duration);
                    array.put(itemObject);
                }
                object.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /**
         * The file was there but held no playlist.
         */
        boolean hasFailed() {
            return failed;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        /** A missing key (put with null) reads as null. */
        private static String getString(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }

        private static <E extends Enum<E>> E getEnum(Class<E> type, String name) {
            return (name != null) ? Enum.valueOf(type, name) : null;
        }

        private static String[] getStrings(JSONObject object, String key) throws JSONException {
            if (object.isNull(key)) {
                return null;
            }
            JSONArray array = object.getJSONArray(key);
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        private static JSONArray toArray(String[] strings) {
            return (strings != null) ? new JSONArray(Arrays.asList(strings)) : null;
        }
    }
}
