/*
 * Tick handler that AdManager.loadAll attaches to each new ad. For each reported value it posts an
 * AdEvent for the queue, then passes the duration to the queue's onAdRequestDone hook.
 */
package ads.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.greenrobot.eventbus.EventBus;

public final class AdLoadListener extends Lambda<Unit> implements Function1<Long, Unit> {

	public final AdQueue queue;

	@Override
	public Unit invoke(Long value) {
		// The Number cast unboxes the value, so a null value would throw here.
		this.onAdLoaded(((Number)value).longValue());
		return Unit.INSTANCE;
	}

	public final void onAdLoaded(long loadDuration) {
		EventBus.getDefault().post(new AdEvent(queue, loadDuration));
		queue.getOnAdRequestDone().invoke(loadDuration);
	}

	public AdLoadListener(AdQueue queue) {
		super(1);
		this.queue = queue;
	}
}
