/*
 * Mutable record of one cached download: key, local path, status, progress and downloaded flag.
 * The fields are package-private, so code in the package sets them directly.
 */
package com.oblarix.nussadanrara;

/*
 * One entry of an AudioCacheMap: the source URI (key), the path of the local
 * file, the download status and progress, and the downloaded flag.
 */
public class CacheItem {

    /*
     * Download status of an item.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String key;
    /**
     * A new item starts READY with an empty path, progress 0 and downloaded false.
     */
    String path = "";
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Copies every field, so a caller can hand out a snapshot that later changes to the source
     * item do not affect.
     */
    CacheItem(CacheItem item) {
        this.key = item.key;
        this.path = item.path;
        this.status = item.status;
        this.progress = item.progress;
        this.downloaded = item.downloaded;
    }

    /*
     * An item with no key or file, for keys that aren't held.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
