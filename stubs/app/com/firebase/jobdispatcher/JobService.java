/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService (not served by any registry). Here it is
 * an android.app.job.JobService, run by Android's JobScheduler (see GooglePlayDriver): the platform's start/stop calls
 * are handed on to the library's onStartJob/onStopJob(JobParameters), and jobFinished back to the platform. Declare
 * the subclass in the manifest with android:permission="android.permission.BIND_JOB_SERVICE".
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends android.app.job.JobService {

	private final Map<JobParameters, android.app.job.JobParameters> running = new HashMap<JobParameters, android.app.job.JobParameters>();

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		android.app.job.JobParameters params;
		synchronized (running) {
			params = running.remove(job);
		}
		if (params != null) {
			jobFinished(params, needsReschedule);
		}
	}

	@Override
	public final boolean onStartJob(android.app.job.JobParameters params) {
		JobParameters job = toJob(params);
		synchronized (running) {
			running.put(job, params);
		}
		boolean more = onStartJob(job);
		if (!more) {
			synchronized (running) {
				running.remove(job);
			}
		}
		return more;
	}

	@Override
	public final boolean onStopJob(android.app.job.JobParameters params) {
		JobParameters found = null;
		synchronized (running) {
			for (Map.Entry<JobParameters, android.app.job.JobParameters> e : running.entrySet()) {
				if (e.getValue() == params) {
					found = e.getKey();
				}
			}
			if (found != null) {
				running.remove(found);
			}
		}
		return onStopJob(found != null ? found : toJob(params));
	}

	private JobParameters toJob(android.app.job.JobParameters params) {
		PersistableBundle extras = params.getExtras();
		String tag = extras.getString(GooglePlayDriver.EXTRA_TAG);
		Bundle data = new Bundle();
		for (String key : extras.keySet()) {
			if (!GooglePlayDriver.EXTRA_TAG.equals(key)) {
				data.putString(key, extras.getString(key));
			}
		}
		return new Job.Builder()
				.setTag(tag != null ? tag : String.valueOf(params.getJobId()))
				.setService(getClass())
				.setExtras(data)
				.build();
	}
}
