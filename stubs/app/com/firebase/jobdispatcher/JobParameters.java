/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters (not served by any registry): what a
 * JobService is told about the job it runs.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

	String getTag();

	Class<? extends JobService> getService();

	Bundle getExtras();
}
