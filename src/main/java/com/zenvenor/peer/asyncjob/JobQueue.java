/*
 * FIFO of AsyncJobs in a static Vector behind a lazily created singleton. Every method
 * synchronizes on the instance, so addJob's notify wakes a consumer waiting in getJob. getJob
 * blocks while the queue is empty and returns the head, or null on interrupt.
 */
package com.zenvenor.peer.asyncjob;

import java.util.Iterator;
import java.util.Vector;

public class JobQueue {
	private static final String TAG = "JobQueue";
	private static Vector<AsyncJob> queue = new Vector<AsyncJob>();
	
	private static JobQueue instance = null;
	
	
	public static JobQueue getInstance()
	{
		if(instance==null)
		{
			instance=new JobQueue();
		}
		
		return instance;
	}
	
	
	public synchronized void addJob(AsyncJob job) {
		queue.addElement(job);
		notify();
	}

	public synchronized AsyncJob getJob() {
		AsyncJob job = null;

		// The loop rechecks emptiness after every wakeup, so a consumer never returns a job from
		// an empty queue.
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				// let an interrupted consumer thread check its cancel flag
				return null;
			}
		}

		if (!queue.isEmpty()) {
			job = queue.elementAt(0);
			queue.removeElementAt(0);
		}


		return job;
	}


	public synchronized void removeAllJobs() { //将所有的任务终止
		Iterator<AsyncJob> it=queue.iterator();
		while(it.hasNext())
		{
			AsyncJob job=it.next();
			if(job!=null)
			{
				// Queued jobs are marked cancelled before they are cleared, so any code still
				// holding one sees the flag.
				job.setCancel(true);
			}
		}
		
		queue.removeAllElements();
	}

}
