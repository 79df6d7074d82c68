/*
 * Base data holder for a job. Subclasses override execute and fill jsonString, obj, vector or
 * errorMsg, which callbacks then read.
 */
package com.zenvenor.peer.asyncjob;

import java.util.Vector;

public class BaseJob {
	private final String TAG = "BaseJob";
	private static int count = 0;
	private int jobId;
	private boolean isCancel;
	public boolean isSuccess;
	public int countWaitDo = 0;
	public String errorMsg;

	public Object obj;
	public String jsonString;
	public Vector<Object> vector;
	
	/**
	 * Each construction increments the static counter and takes it as jobId, so after setCount(0)
	 * the next job gets id 1.
	 */
	public BaseJob() {
		count++;
		this.jobId = count;
	}

	public void execute() {

	}

	public static int getCount() {
		return count;
	}

	public static void setCount(int count) {
		BaseJob.count = count;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public int getJobId() {
		return jobId;
	}

}
