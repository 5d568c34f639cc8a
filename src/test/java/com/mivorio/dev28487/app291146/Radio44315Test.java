/*
 * Runs the shared RadioScreenJobs checks on the Radio44315 screen.
 */
package com.mivorio.dev28487.app291146;

public class Radio44315Test extends RadioScreenJobs<Radio44315> {
	public Radio44315Test() {
		super(Radio44315.class);
	}
}
