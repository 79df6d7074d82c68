/*
 * Binds a job to a JobCallback. After execute, the consumer thread calls asyncJobForResult, which
 * forwards only if a callback is set and the job is not cancelled.
 */
package com.zenvenor.peer.asyncjob;

public class AsyncJob extends BaseJob {

	private JobCallback callback = null;

	public AsyncJob(JobCallback callback) {
		this.callback = callback;
	}

	public void asyncJobForResult() {
		if (callback != null && !isCancel()) {
			callback.asyncJobForResult(this);
		}
	}

	public JobCallback getCallback() {
		return callback;
	}

	public void setCallback(JobCallback callback) {
		this.callback = callback;
	}

}
