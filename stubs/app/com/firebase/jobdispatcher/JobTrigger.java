/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobTrigger (not served by any registry): when a job
 * runs. Only the immediate and the execution-window triggers (Trigger.executionWindow) exist here.
 */
package com.firebase.jobdispatcher;

public class JobTrigger {

	JobTrigger() {
	}

	public static final class ImmediateTrigger extends JobTrigger {
		ImmediateTrigger() {
		}
	}

	public static final class ExecutionWindowTrigger extends JobTrigger {
		private final int windowStart;
		private final int windowEnd;

		ExecutionWindowTrigger(int windowStart, int windowEnd) {
			this.windowStart = windowStart;
			this.windowEnd = windowEnd;
		}

		/** seconds */
		public int getWindowStart() {
			return windowStart;
		}

		/** seconds */
		public int getWindowEnd() {
			return windowEnd;
		}
	}
}
