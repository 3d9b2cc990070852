/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.FirebaseJobDispatcher (firebase-jobdispatcher 0.8.5,
 * which no registry serves): only the members the push library calls (newJobBuilder, schedule, cancelAll). It hands the
 * jobs to its Driver, which here schedules them through Android's JobScheduler (see GooglePlayDriver).
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

	public static final int SCHEDULE_RESULT_SUCCESS = 0;
	public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
	public static final int CANCEL_RESULT_SUCCESS = 0;

	private final Driver driver;

	public FirebaseJobDispatcher(Driver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public int schedule(Job job) {
		return driver.schedule(job);
	}

	public int cancelAll() {
		return driver.cancelAll();
	}
}
