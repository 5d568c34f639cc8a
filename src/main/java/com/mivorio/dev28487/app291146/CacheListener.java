package com.mivorio.dev28487.app291146;

/**
 * Marks a client of the download cache; AudioCacheService is one. No member is called through
 * this type.
 */
public interface CacheListener {
}
