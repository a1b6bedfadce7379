package com.mivorio.dev781143.app1017844;

/**
 * Marks the service that keeps the offline audio cache.
 */
public interface AudioCacheControl {
}
