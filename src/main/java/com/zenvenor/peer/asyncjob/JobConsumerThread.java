/*
 * Worker loop that blocks on the queue and executes a job only when it is non-null, not cancelled,
 * and AsyncQueue's validRequest flag is set. In finally it calls asyncJobForResult on any non-null
 * job, including skipped or failed ones. An exception marks the job unsuccessful before that call.
 * isIdle stays true while waiting or skipping.
 */
package com.zenvenor.peer.asyncjob;

import android.util.Log;

public class JobConsumerThread extends Thread {
	private static final String TAG = "JobConsumerThread";
	private JobQueue queue;
	/**
	 * Volatile so the flag set by shutdown on another thread is seen by run.
	 */
	private volatile boolean isCanceled = false;
	
	private boolean isIdle = false;

	public JobConsumerThread(JobQueue pQueue) {
		queue = pQueue;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		this.isCanceled = isCanceled;
	}

	
	public boolean isIdle()
	{
		return isIdle;
	}
	
	public void run() {
		while (true) {
			if (isCanceled) {
				Log.d(TAG, "thread " + Thread.currentThread().getId() + " canceled");
				break;
			}
			
			isIdle = true;
			AsyncJob myJob = null;
			try {
				myJob = queue.getJob();
				if (myJob != null && !myJob.isCancel() && AsyncQueue.isValidRequest()) //如果为cancel状态则不处理
				{
					isIdle = false;
					myJob.execute();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d(TAG, "thread " + Thread.currentThread().getId() + " exception "+ex.getMessage());
				if(null!=myJob)
				{
					myJob.setSuccess(false);
				}
			} finally {
				if (myJob != null) {
					// This runs even when execution was skipped; AsyncJob.asyncJobForResult itself
					// drops cancelled jobs.
					myJob.asyncJobForResult();
				}
			}
		}
		
	}
}
