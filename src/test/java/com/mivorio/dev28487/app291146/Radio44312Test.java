/*
 * Runs the shared RadioScreenJobs checks on the Radio44312 screen.
 */
package com.mivorio.dev28487.app291146;

public class Radio44312Test extends RadioScreenJobs<Radio44312> {
	public Radio44312Test() {
		super(Radio44312.class);
	}
}
