/*
 * A single-method listener, so a lambda can take each entry's uri and new CacheState.
 */
package com.mivorio.dev28487.app291146;

import com.mivorio.dev28487.app291146.CacheItem.CacheState;

/**
 * Told of each change of an entry's status in an AudioCacheMap.
 */
public interface StatusCallback {
	void onStatusChanged(String fromUri, CacheState status);
}
