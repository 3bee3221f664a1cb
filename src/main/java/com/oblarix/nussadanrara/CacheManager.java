/*
 * Interface of per-key operations on cached items. It reads an item, its path or its downloaded
 * state, and maps a file name back to a key. It sets status, progress and flag, and requests,
 * cancels and deletes downloads. It also has the file-level calls setCurrentFile, mergeAndDelete
 * and getCacheDirectory.
 */
package com.oblarix.nussadanrara;

/*
 * The item methods a client bound to AudioCacheService calls.
 */
public interface CacheManager {

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getItemPath(String key);

    String getItemKey(String fileName);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);

    void setItemFlag(String key, boolean downloaded);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setCurrentFile(String fileName);

    void mergeAndDelete(String fileName);

    String getCacheDirectory();
}
