/*
 * Event posted on EventBus after a queued ad load reports a duration. It keeps only the queue.
 */
package ads.core;

public final class AdEvent {
	public final AdQueue queue;

	public final AdQueue getQueue() {
		return this.queue;
	}

	public AdEvent(AdQueue queue, long loadDuration) {
		super();
		this.queue = queue;
	}
}
