/*
 * Turns manifest text into a map of remote files keyed by remote path. PendingFile and
 * LocalFileMeta are plain holders that the rest of the downloader fills: the first for a file
 * still to fetch from a byte offset, the second for what a local meta file records. parse reads
 * every entry strictly, so one missing or mistyped field throws JSONException and returns no
 * partial map.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the download manifest, a JSON object whose "files" array lists each file as
 * {"path": remote path under the base URL, "name": local name, "md5": hex digest, "size": bytes}.
 */
public class ManifestParser {

    /** One file the manifest lists. */
    public static class RemoteFile {
        public String remotePath;
        public String localName;
        public String md5;
        public long size;
    }

    /** A file still to download, from downloadedSize on; localPath is relative to the save directory. */
    public static class PendingFile {
        public String remotePath;
        public long size;
        public long downloadedSize;
        public String md5;
        public String localPath;
    }

    /** What the .valib_meta file beside a local file says, with the local file's current size. */
    public static class LocalFileMeta {
        public long originalSize;
        public String md5;
        public boolean completed;
        public long currentSize;
    }

    /**
     * Returns the manifest's files keyed by remote path. mode is the controller's mode, which the
     * manifest format does not depend on.
     */
    public static HashMap<String, RemoteFile> parse(String data, int mode) throws JSONException {
        HashMap<String, RemoteFile> files = new HashMap<String, RemoteFile>();
        // getJSONArray throws if the text has no "files" array; an empty array yields an empty
        // map.
        JSONArray list = new JSONObject(data).getJSONArray("files");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            RemoteFile rf = new RemoteFile();
            rf.remotePath = item.getString("path");
            rf.localName = item.getString("name");
            rf.md5 = item.getString("md5");
            rf.size = item.getLong("size");
            // Entries are keyed by path, so a later entry with the same path replaces the earlier
            // one and the map never holds two files for one path.
            files.put(rf.remotePath, rf);
        }
        return files;
    }
}
