/*
 * Runs the shared RadioScreenJobs checks on Radio40636, expecting "5 (32)" for its listeners.
 */
package com.mivorio.dev28487.app291146;

public class Radio40636Test extends RadioScreenJobs<Radio40636> {
	public Radio40636Test() {
		super(Radio40636.class);
	}

	/** This screen puts the listener limit in brackets. */
	@Override
	String listeners() {
		return "5 (32)";
	}
}
