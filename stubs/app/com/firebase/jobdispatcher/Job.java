/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Job and Job.Builder (not served by any registry):
 * the job description and the builder setters the push library calls.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job implements JobParameters {

	private final String tag;
	private final Class<? extends JobService> service;
	private final boolean recurring;
	private final int lifetime;
	private final JobTrigger trigger;
	private final boolean replaceCurrent;
	private final RetryStrategy retryStrategy;
	private final int[] constraints;
	private final Bundle extras;

	private Job(Builder b) {
		tag = b.tag;
		service = b.service;
		recurring = b.recurring;
		lifetime = b.lifetime;
		trigger = b.trigger;
		replaceCurrent = b.replaceCurrent;
		retryStrategy = b.retryStrategy;
		constraints = b.constraints;
		extras = b.extras;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public Class<? extends JobService> getService() {
		return service;
	}

	@Override
	public Bundle getExtras() {
		return extras;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public int getLifetime() {
		return lifetime;
	}

	public JobTrigger getTrigger() {
		return trigger;
	}

	public boolean shouldReplaceCurrent() {
		return replaceCurrent;
	}

	public RetryStrategy getRetryStrategy() {
		return retryStrategy;
	}

	public int[] getConstraints() {
		return constraints;
	}

	public static final class Builder {
		private String tag;
		private Class<? extends JobService> service;
		private boolean recurring;
		private int lifetime = 1; // Lifetime.UNTIL_NEXT_BOOT
		private JobTrigger trigger = Trigger.NOW;
		private boolean replaceCurrent;
		private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
		private int[] constraints = new int[0];
		private Bundle extras;

		Builder() {
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setRecurring(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		public Builder setLifetime(int lifetime) {
			this.lifetime = lifetime;
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setReplaceCurrent(boolean replaceCurrent) {
			this.replaceCurrent = replaceCurrent;
			return this;
		}

		public Builder setRetryStrategy(RetryStrategy retryStrategy) {
			this.retryStrategy = retryStrategy;
			return this;
		}

		public Builder setConstraints(int... constraints) {
			this.constraints = constraints;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		/**
		 * build here checks only that a tag and a service were set and throws
		 * IllegalStateException otherwise, unlike the library, whose builder runs the dispatcher's
		 * validator over more of the job's settings before building.
		 */
		public Job build() {
			if (tag == null || service == null) {
				throw new IllegalStateException("Job needs a tag and a service");
			}
			return new Job(this);
		}
	}
}
