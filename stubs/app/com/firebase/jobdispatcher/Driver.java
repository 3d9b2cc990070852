/*
 * Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Driver (not served by any registry): the backend
 * FirebaseJobDispatcher hands its jobs to. Only schedule and cancelAll are used.
 */
package com.firebase.jobdispatcher;

public interface Driver {

	int schedule(Job job);

	int cancelAll();
}
