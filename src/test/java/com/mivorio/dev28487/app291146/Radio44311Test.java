/*
 * Runs the shared RadioScreenJobs checks on the Radio44311 screen.
 */
package com.mivorio.dev28487.app291146;

public class Radio44311Test extends RadioScreenJobs<Radio44311> {
	public Radio44311Test() {
		super(Radio44311.class);
	}
}
