/*
 * A one-value enum, so STREAM is the only mode a screen can choose.
 */
package com.mivorio.dev28487.app291146;

/** How the screens play remote tracks: STREAM plays them while they load. */
public enum StreamMode {
	STREAM
}
