/*
 * Runs one process-wide consumer thread that takes AsyncJobs from the shared JobQueue. submitJob
 * sets the static validRequest flag and enqueues the job. removeAllJobFromQueue cancels the queued
 * jobs and clears the flag, so consumers skip execution until the next submit. shutdown stops and
 * joins the threads, then clears the queue and the singleton.
 */
package com.zenvenor.peer.asyncjob;

import android.util.Log;

public class AsyncQueue {
	private static final String TAG = "AsyncQueue";
	/**
	 * With one thread, jobs execute strictly in submission order.
	 */
	private static final int NUM_THREADS = 1;
	private static AsyncQueue instance;
	private static boolean validRequest = false;

	private JobQueue q = null;
	private Thread[] threads = new Thread[NUM_THREADS];

	public AsyncQueue() {
		q = JobQueue.getInstance();
		for (int i = 0; i < NUM_THREADS; i++) {
			threads[i] = new JobConsumerThread(q);
			threads[i].start();
		}
	}

	public static AsyncQueue getInstance() {
		if (instance == null) {
			synchronized (AsyncQueue.class) {
				instance = new AsyncQueue();
			}
		}
		return instance;
	}

	public static boolean isValidRequest() {
		return validRequest;
	}

	public void removeAllJobFromQueue() {
		q.removeAllJobs();
		validRequest = false;
	}

	public void cancelJob(AsyncJob job) {
		if (job != null) {
			// Only a flag is set: a queued job is still dequeued, but it is not executed and its
			// callback is suppressed.
			job.setCancel(true); //线程加入队列、在等待的过程中
		}
	}
	
	public void shutdown()
	{
		for (int i = 0; i < NUM_THREADS; i++) {
			((JobConsumerThread)threads[i]).setCanceled(true);
			// The interrupt wakes a thread blocked in JobQueue.getJob, which returns null, so the
			// loop reaches its cancel check and exits.
			threads[i].interrupt();
			try {
				threads[i].join();
			} catch (Exception ex) {
			}
			threads[i] = null;
		}
		
		removeAllJobFromQueue();
		instance = null;
	}

	public void submitJob(AsyncJob job) {
		if (job != null) {
			if (!validRequest) {
				validRequest = true;
			}

			q.addJob(job); //添加任务到队列
		}
	}

	public void status() {
		for (int i = 0; i < NUM_THREADS; i++) {
			Log.d(TAG, "Thread " + i + " threadid=" + threads[i].getId() + " isidle "+((JobConsumerThread)threads[i]).isIdle());
		}
	}
}
