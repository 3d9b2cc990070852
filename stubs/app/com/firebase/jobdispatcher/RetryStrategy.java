/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.RetryStrategy (not served by any registry): the
 * back-off of a job that asks to be rescheduled. DEFAULT_EXPONENTIAL is the library's 30 s .. 1 h exponential policy.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {

	public static final int RETRY_POLICY_EXPONENTIAL = 1;
	public static final int RETRY_POLICY_LINEAR = 2;

	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
	public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

	private final int policy;
	private final int initialBackoff;
	private final int maximumBackoff;

	RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
		this.policy = policy;
		this.initialBackoff = initialBackoff;
		this.maximumBackoff = maximumBackoff;
	}

	public int getPolicy() {
		return policy;
	}

	/** seconds */
	public int getInitialBackoff() {
		return initialBackoff;
	}

	/** seconds */
	public int getMaximumBackoff() {
		return maximumBackoff;
	}
}
