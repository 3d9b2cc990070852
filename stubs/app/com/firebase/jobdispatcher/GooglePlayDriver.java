/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver (not served by any registry; the
 * real one schedules through Google Play services). This one schedules through Android's own JobScheduler: the job's
 * tag gives the job id, its service the component (an android.app.job.JobService, see JobService), the execution
 * window a periodic job (recurring) or a latency/deadline pair, Lifetime.FOREVER a persisted job, the constraints the
 * network/charging/idle requirements, the retry strategy the back-off, and the extras (string values) are carried in
 * the job's PersistableBundle.
 */
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

public final class GooglePlayDriver implements Driver {

	// Lifetime / Constraint values of the library
	private static final int LIFETIME_FOREVER = 2;
	private static final int ON_UNMETERED_NETWORK = 1;
	private static final int ON_ANY_NETWORK = 2;
	private static final int DEVICE_CHARGING = 4;
	private static final int DEVICE_IDLE = 8;

	/** the job's tag inside the JobScheduler extras */
	static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

	private final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	@Override
	public int schedule(Job job) {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		int id = job.getTag().hashCode();
		if (!job.shouldReplaceCurrent()) {
			for (JobInfo pending : scheduler.getAllPendingJobs()) {
				if (pending.getId() == id) {
					return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
				}
			}
		}

		JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.getService()));
		if (job.getTrigger() instanceof JobTrigger.ExecutionWindowTrigger) {
			JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.getTrigger();
			long start = window.getWindowStart() * 1000L;
			long end = window.getWindowEnd() * 1000L;
			if (job.isRecurring()) {
				builder.setPeriodic(end, end - start);
			} else {
				builder.setMinimumLatency(start);
				builder.setOverrideDeadline(end);
			}
		}
		builder.setPersisted(job.getLifetime() == LIFETIME_FOREVER);

		int constraints = 0;
		for (int c : job.getConstraints()) {
			constraints |= c;
		}
		if ((constraints & ON_UNMETERED_NETWORK) != 0) {
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
		} else if ((constraints & ON_ANY_NETWORK) != 0) {
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		}
		builder.setRequiresCharging((constraints & DEVICE_CHARGING) != 0);
		builder.setRequiresDeviceIdle((constraints & DEVICE_IDLE) != 0);

		RetryStrategy retry = job.getRetryStrategy();
		if (retry != null && (constraints & DEVICE_IDLE) == 0) {
			builder.setBackoffCriteria(retry.getInitialBackoff() * 1000L,
					retry.getPolicy() == RetryStrategy.RETRY_POLICY_LINEAR ? JobInfo.BACKOFF_POLICY_LINEAR : JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		}

		PersistableBundle extras = new PersistableBundle();
		extras.putString(EXTRA_TAG, job.getTag());
		Bundle data = job.getExtras();
		if (data != null) {
			for (String key : data.keySet()) {
				Object value = data.get(key);
				if (value != null) {
					extras.putString(key, String.valueOf(value));
				}
			}
		}
		builder.setExtras(extras);

		return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
				? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
	}

	@Override
	public int cancelAll() {
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		scheduler.cancelAll();
		return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
	}
}
