/*
 * Callback that receives a CacheItem status for a file, named by its filename.
 */
package com.mivorio.dev781143.app1017844;

public interface StatusListener {
    void setStatus(String filename, CacheItem.Status status);
}
