/*
 * Holds the tasks that are active, so callbacks that carry only a session id and a task hash can
 * find their BaseTask. Tasks are added before their native command starts and removed when it
 * ends. The single instance and every public method are synchronized.
 */
package com.ralrivel.drm.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class TaskRegistry {
	
	/**
	 * Every public method below holds the registry lock, and the set is synchronized as well.
	 */
	private Set<BaseTask> tasks = Collections.synchronizedSet(new HashSet<BaseTask>());

	private TaskRegistry() { }

	private static TaskRegistry instance = null;
	
	public synchronized final static TaskRegistry getInstance() {
		if (instance == null) {
			instance = new TaskRegistry();
		}
		return instance;
	}

	/**
	 * Always returns true; adding a task twice keeps one entry.
	 */
	public synchronized final boolean addTask(BaseTask baseTask) {
		tasks.add(baseTask);
		return true;
	}
	
	/**
	 * A linear scan that returns the first task whose session id and hashCode both match, or null.
	 */
	public synchronized final BaseTask findTask(int sessionId, int taskHash) {
		Iterator<BaseTask> it = tasks.iterator();
		while (it.hasNext()) {
			BaseTask currentTask = it.next();
			if (currentTask.getSessionId() == sessionId &&
				currentTask.hashCode() == taskHash) {
				return currentTask;
			}
		}
		return null;
	}
	
	public synchronized final boolean removeTask(BaseTask baseTask) {
		return tasks.remove(baseTask);
	}
	
	@Override
	public synchronized final String toString() {
		String s = "\n===== ActiveTasks =====";
		Iterator<BaseTask> it = tasks.iterator();
		while (it.hasNext()) {
			BaseTask bt = it.next();
			s += "\nSession Id: 0x" + Integer.toHexString(bt.getSessionId()) +
					  ", Task Hash: 0x" + Integer.toHexString(bt.hashCode());
		}
		s += "\n=======================";
		return s;
	}
}
