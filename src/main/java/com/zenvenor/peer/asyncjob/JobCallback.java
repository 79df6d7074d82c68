/*
 * Receives a finished job; AsyncJob invokes it on the consumer thread.
 */
package com.zenvenor.peer.asyncjob;

public interface JobCallback {
	public void asyncJobForResult(BaseJob job);
}
