/*
 * Runs the shared RadioScreenJobs checks on Radio44476, without checking shuffle or repeat
 * indicators.
 */
package com.mivorio.dev28487.app291146;

public class Radio44476Test extends RadioScreenJobs<Radio44476> {
	public Radio44476Test() {
		super(Radio44476.class);
	}

	/** This screen's clicks have no shuffle or repeat indicator. */
	@Override
	boolean hasIndicators() {
		return false;
	}
}
