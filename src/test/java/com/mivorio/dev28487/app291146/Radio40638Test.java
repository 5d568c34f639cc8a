/*
 * Runs the shared RadioScreenJobs checks on the Radio40638 screen.
 */
package com.mivorio.dev28487.app291146;

public class Radio40638Test extends RadioScreenJobs<Radio40638> {
	public Radio40638Test() {
		super(Radio40638.class);
	}
}
