/*
 * Carries the state an ExecQueue uses to schedule one unit of work: a deadline, active and queued
 * flags, a cancelled flag and an attachment count. Subclasses override run. The queue attaches the
 * task before run and detaches it afterwards. It drops the task once the task is neither active
 * nor attached.
 */
package com.obretor.util;

public class ExecQueueTask implements Runnable {
	
	private boolean queued = false;
	private boolean active = false;
	private boolean cancelled = false;
	private int owners = 0;
	
	private long deadline;
	public ExecQueue owner;
	
	public ExecQueueTask() {
	}
	
	public void run() {
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Schedules this task again on the queue running it, unless it is cancelled.
	 */
	public void runAgain(long delta) {
		// Does nothing until attach has set owner.
		if (!cancelled && owner != null) {
			owner.schedule(delta, this);
		}
	}

	public long setDeadline(long deadline) {
		return this.deadline = deadline;
	}

	public long getDeadline() {
		return deadline;
	}
	
	public boolean setQueued(boolean queued) {
		// If the task was queued, active is cleared first, so it stays inactive until
		// setActive(true).
		if (this.queued)
			active = false;
		return this.queued = queued;
	}
	
	public boolean isQueued() {
		return queued;
	}
	
	public boolean setActive(boolean active) {
		return this.active = active;
	}
	
	public boolean isActive() {
		// A queued task never counts as active, whatever the active flag holds.
		return !queued && active;
	}
	
	public final void attach(ExecQueue owner) {
		this.owner = owner;
		owners++;
	}
	
	/**
	 * The count never drops below zero.
	 */
	public final void detach() {
		if (owners > 0) {
			owners--;
		}
	}
	
	public final boolean isAttached() {
		return owners != 0;
	}
	
	/**
	 * Sets the deadline and active flag directly, without putting the task into any queue's
	 * pending buffer.
	 */
	public void scheduleIn(long delta) {
		deadline = System.currentTimeMillis() + delta;
		active = true;
	}
}
