package com.obretor.util;

import java.util.NoSuchElementException;

/**
 * Runs scheduled tasks on one worker thread, started lazily by the first schedule call.
 */
public class ExecQueue implements Runnable {

	public ExecQueueTask[] tasks = null;
	public int taskCount;
	public RotatingBuffer pending = new RotatingBuffer(20);
	
	public Integer lock = new Integer(0);
	
	public boolean recheckRequested = false;
	public Integer stateLock = new Integer(0);
	
	public Thread thread = null;
	public String name;
	
	/**
	 * Status values are written by the worker and stop without locking.
	 */
	public int status = 0;//0: not started, 1: waiting, 2: processing, 3: no active tasks, 4: stopped
	public boolean stopped = false;
	public boolean paused = false;
	
	private ExecQueue() {
	}
	
	public ExecQueue(String name) {
		this(name, 20);
	}
	
	/**
	 * initialSize is not used; the task array starts at 10 and doubles when full.
	 */
	public ExecQueue(String name, int initialSize) {
		this.name = name;
	}
	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
		synchronized(lock) {
			lock.notifyAll();
		}
	}

	public void stop() {
		stopped = true;
		status = 4;
		pending.clear();
		synchronized(lock) {
			lock.notifyAll();
		}
	}
	
	public void schedule(long delta, ExecQueueTask task) {
		// A queue that is stopped or a task already running leaves a queued task untouched.
		if (stopped || task.isAttached()) {
			if (task.isQueued()) {
				return;
			}
			
		} else {
			task.setQueued(false);
		}
		
		long deadline = delta + System.currentTimeMillis();
		if (stopped) {//the queue no longer accepts tasks
			return;
		}
		
		// An already active task only ever moves its deadline earlier, never later.
		if (task.isActive()) {
			if (deadline < task.getDeadline()) {
				task.setDeadline(deadline);
			}
		} else {
			task.setDeadline(deadline);
			pending.add(task);
		}
		// The worker thread is created on first use and recreated after run exits, because run
		// clears thread.
		synchronized (lock) {
			if (thread == null) {
				tasks = new ExecQueueTask[10];
				thread = new Thread(this);
				thread.start();
			} else {
				if (!paused) {
					lock.notifyAll();
				}
			}
		}
		// Yields so the woken worker can pick up the new task sooner.
		Thread.yield();
	}
	
	/**
	 * @return the index of the task that is due to start earliest, or -1 if none is due
	 */
	private int pickReadyTask() {

		int maxLateJob = -1;
		int maxLateness = -1;
		long now = System.currentTimeMillis();
		
		boolean recheck;
		
		synchronized (stateLock) {
			recheck = recheckRequested;
			recheckRequested = false;
		}
		if (taskCount == 0) {
			return -1;
		}
		// A recheck makes every task due, so the first active one runs instead of the latest.
		if (recheck) {//set all deadlines to now, meaning that all are ready
			for (int i = 0; i < taskCount; i++)
				tasks[i].setDeadline(now);
		}
		for (int i = 0; i < taskCount; i++) {
			if (!tasks[i].isActive()) continue;
			if (tasks[i].getDeadline() <= now) {
				if (recheck) {//on a recheck every active task is due, take the first one
					return i;
				} else {
					// Lateness is cast to int, so a task overdue by more than about 24 days wraps.
					int latenessCurrentJob = (int)(now - tasks[i].getDeadline());
					if (latenessCurrentJob > maxLateness) {
						maxLateness = latenessCurrentJob;
						maxLateJob = i;
					}
				}
			}
		}
		return maxLateJob;
	}
	
	private long nextWaitMillis() {
		long now = System.currentTimeMillis();
		// Caps the idle wait at 5 seconds even with no pending deadlines.
		long wait = 5000; 
		for (int i = 0; i < taskCount; i++) {
			if (!tasks[i].isActive()) continue;
			if (tasks[i].getDeadline() <= now) {
				return 0;
			}

			long w = tasks[i].getDeadline() - now;
			if (w < wait)
				wait = w;
		}
		return wait;
	}
	
	public void requestRecheck() {
		// Set under stateLock, where pickReadyTask reads and clears it.
		synchronized (stateLock) {
			recheckRequested = true;
		}
		synchronized (lock){
			lock.notifyAll();
		}
	}
	
	
	/**
	 * Moves pending tasks into the array, marking each active and skipping one already present.
	 */
	private void moveFromPending() {
		while (pending.size() > 0) {
			try {
				ExecQueueTask t = (ExecQueueTask)pending.poll();
				// Grows before the duplicate check, so the array may double even when t is a
				// duplicate.
				if (taskCount == tasks.length) {
					ExecQueueTask[] newArray = new ExecQueueTask[taskCount * 2];
					System.arraycopy(tasks, 0, newArray, 0, taskCount);
					tasks = newArray;
				}
				t.setActive(true);//atomic
				
				for (int i = 0; i < taskCount; i++) {
					if (tasks[i] == t) {
						t = null;
						break;
					}
				}
				if (t != null) {
					tasks[taskCount++] = t;
				}
			} catch (NoSuchElementException e) {
			}
		}
	}
	
	public void run() {
		try {
			while (!stopped) {
				
				moveFromPending();
				
				//get the task
				int taskId = pickReadyTask();
			
				//if someone stopped the execution queue while picking a task, exit immediately
				if (stopped) {
					break;
				}
				
				if (taskId != -1) {
					status = 2;
					//there is a task to process
					ExecQueueTask current = tasks[taskId];
					// Cleared before running so a task that reschedules itself during run stays
					// active.
					current.setActive(false);
						
					try {
						current.attach(this);
						current.run();
					} catch (Throwable t) {
					}
					try {
						current.detach();
					} catch (Throwable t) {
					}
				}
				//before waiting, move the pending tasks into the list
				moveFromPending();
				
				long millis = nextWaitMillis();
				
				/*if no active tasks*/
				int active = 0;
				status = 1;
				// Waits of 10 ms or less are skipped and the loop spins instead, unless paused.
				if (millis > 10 || paused) {
					synchronized(lock) {
						if (paused) {
							// wait(0) blocks until notified, which resume, stop, schedule or
							// requestRecheck do.
							millis = 0;//the queue is paused and will need to wait forever
						}
						lock.wait(millis);
					}
				}
				
				//drop the tasks that are neither active nor attached
				for (int i = 0; i < taskCount;) {
					if (tasks[i].isActive()) {
						active++;
						i++;
						continue;
					}
					// Tasks that are inactive but still attached are kept; i does not advance
					// then, so the loop repeats until detached.
					if (!tasks[i].isAttached()) {
						for (int j = i + 1; j < taskCount; j++) {
							tasks[j-1] = tasks[j];
						}
						tasks[--taskCount] = null;
					}
				}
				if (active == 0 && !stopped) {
					status = 3;
				}
			}
		} catch (InterruptedException ie) {
			//well, if the exec queue is interrupted, just exit
			ie.printStackTrace();
		} finally {
			for (int i = 0; i < taskCount; i++) {
				// Marking tasks queued makes later schedule calls return early for them.
				tasks[i].setQueued(true);//make sure tasks do not expect their reschedule command to work as their queue is dead
			}
			thread = null;
			tasks = null;
			taskCount = 0;
			pending.clear();
		}
	}
}
