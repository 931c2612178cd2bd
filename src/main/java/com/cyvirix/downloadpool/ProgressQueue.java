/*
 * Tracks, per URL, a list of part ids that starts as 0 to 3. Finished ids are removed, and select
 * hands out the first id still left. All three of init, remove and select synchronize on the one
 * lazily created instance, because the map is shared between them. An unknown URL is logged, and
 * select then returns -1.
 */
package com.cyvirix.downloadpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProgressQueue {

	private static ProgressQueue instance;
	
	private HashMap<String, List<Integer>> queues = new HashMap<String, List<Integer>>();

	private ProgressQueue() {
		super();
		DPLogger.info("progress queue initialzed");
	}

	public static ProgressQueue getInstance() {
		if (instance == null) {
			instance = new ProgressQueue();
		}
		return instance;
	}
	
	/**
	 * Any list already stored for this URL is replaced, so calling init again restores all four
	 * ids.
	 */
	public synchronized void init(String url) {
		List<Integer> l = new ArrayList<Integer>();
		l.add(0);
		l.add(1);
		l.add(2);
		l.add(3);
		queues.put(url, l);
		DPLogger.info("init progress queue for URL " + url);
	}
	
	public synchronized void remove(String url, int id) {
		List<Integer> l = queues.get(url);
		if (l != null) {
			// boxed so that the element is removed, not the index
			l.remove(new Integer(id));
			DPLogger.info("remove id " + id + " from progress queue for URL " + url);
		} else {
			DPLogger.warning("no progress queue for URL " + url);
		}
	}

	/**
	 * Ids are never reordered after init fills them in ascending order, so this returns the lowest
	 * remaining id. An empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	public synchronized int select(String url) {
		List<Integer> l = queues.get(url);
		if (l != null) {
			return l.get(0);
		} else {
			DPLogger.warning("no progress queue for URL " + url);
			return -1;
		}
	}
}
