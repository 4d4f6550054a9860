/*
 * Wraps an unbounded blocking queue of integers.
 */
package sync;

import java.util.concurrent.LinkedBlockingQueue;

class CQueue {
	private LinkedBlockingQueue<Integer> _queue = new LinkedBlockingQueue<Integer>();

	public void add(Integer i) {
		try {
			_queue.put(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public Integer take() throws InterruptedException {
		// Returns 0 instead of blocking when empty, so a queued 0 looks the same.
		if (_queue.size() == 0) {
			return 0;
		} else {
			return _queue.take();
		}
	}
}
