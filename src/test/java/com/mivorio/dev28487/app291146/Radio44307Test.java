/*
 * Runs the shared RadioScreenJobs checks on the Radio44307 screen.
 */
package com.mivorio.dev28487.app291146;

public class Radio44307Test extends RadioScreenJobs<Radio44307> {
	public Radio44307Test() {
		super(Radio44307.class);
	}
}
