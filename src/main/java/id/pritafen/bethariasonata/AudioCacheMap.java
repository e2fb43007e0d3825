package id.pritafen.bethariasonata;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by URI, least recently used first. When more than capacity entries are held,
 * the least recently used one is dropped and its downloaded file deleted; deleteCallback hears of
 * the result. Status changes are reported to statusListener. A map is written to and read from a
 * JSON file (see write and read).
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a dropped entry could be deleted.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A map with no room, standing for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    volatile DeleteCallback deleteCallback;
    volatile StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry for key, created when missing. Drops the least recently used entries beyond
     * capacity. Called with the map locked.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            iterator.remove();
            deleteFile(entry.getKey(), entry.getValue().filePath);
        }
    }

    private void deleteFile(final String key, final String path) {
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
                @Override
                public void onDeleted(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Sets the status and tells statusListener when it changed.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The stored position, 0 without an entry.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The stored file path of the entry for key, "" without an entry.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * Where the file for key goes in this map's directory, "" without an entry.
     */
    public synchronized String getAltPath(String key) {
        return items.containsKey(key) ? createFilePath(key) : "";
    }

    /**
     * A copy of the entry for key, or an empty entry.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The directory downloads are stored in, on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/id.pritafen.bethariasonata/cache/audio").getAbsolutePath();
    }

    /**
     * A file path in getDirectory() named after the URI: the MD5 of the URI plus the extension of
     * its last path segment. For example "http://h/a/ep1.mp3" gives ".../9f3...c1.mp3".
     */
    public String createFilePath(String uri) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(uri.hashCode());
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                name += segment.substring(dot);
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Folds the entries of other into this map. An entry of other replaces this map's entry for
     * the same key.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
            trim();
        }
    }

    /**
     * Writes the map as JSON:
     * {"capacity":1024,"items":[{"key":uri,"filePath":path,"pinned":bool,"status":"NONE",
     * "progress":ms},...]}, least recently used first.
     */
    public void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                json.put("capacity", capacity);
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("filePath", item.filePath);
                    object.put("pinned", item.pinned);
                    object.put("status", item.status.name());
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
            json.put("items", array);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. Throws FileNotFoundException when the file is missing.
     */
    public static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
            AudioCacheMap map = new AudioCacheMap(json.optInt("capacity", AudioCacheService.defaultCacheSize()), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.filePath = object.optString("filePath", "");
                item.pinned = object.optBoolean("pinned", false);
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                item.progress = object.optInt("progress", 0);
                map.items.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
