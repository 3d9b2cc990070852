/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger (not served by any registry): the trigger
 * factory. The push library calls executionWindow(start, end) in seconds.
 */
package com.firebase.jobdispatcher;

public final class Trigger {

	public static final JobTrigger.ImmediateTrigger NOW = new JobTrigger.ImmediateTrigger();

	private Trigger() {
	}

	public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
		if (windowStart < 0 || windowEnd < windowStart) {
			throw new IllegalArgumentException("bad execution window " + windowStart + ".." + windowEnd);
		}
		return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
	}
}
