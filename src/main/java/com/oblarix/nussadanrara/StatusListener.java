/*
 * One method, given the item's key and its new CacheItem.Status value.
 */
package com.oblarix.nussadanrara;

/*
 * Told when the status of a cached item changes.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
