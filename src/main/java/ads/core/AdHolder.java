/*
 * Named slot that hands out ads from a shared AdQueue. getAd returns nothing while the holder is
 * disabled, and otherwise reuses currentAd or calls loadAd. loadAd takes the head of the queue,
 * wires its show, pause and resume hooks to post AdAction events, makes it the current ad and
 * empties the queue. When the queue is cacheable and was empty, loadAd also starts loading a fresh
 * ad into the queue, so a later call can return it.
 */
package ads.core;

import android.content.Context;
import android.text.format.DateUtils;

import app.ads.nativead.AdTimer;
import app.ads.nativead.InterstitialAdTimer;
import app.ads.nativead.NativeAdSlot;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;

public final class AdHolder {

	public AdTimer currentAd;
	public boolean disabled;
	public final String name;
	public final AdQueue queue;
	public final long cacheTimeMillis;
	public AdTimer getAd(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		if (disabled) {
			return null;
		}
		else {
			// Interstitials are never reused
			if (queue.getType() == AdType.INSERT) {
				return loadAd(context);
			}
			else if (currentAd == null) {
				return loadAd(context);
			}
			else {
				// A current ad is handed back again until its shouldRefresh, given this holder,
				// returns true. Then the queue supplies a replacement.
				return !currentAd.shouldRefresh(this) ? currentAd : loadAd(context);
			}
		}
	}

	public final void clearAd() {
		currentAd = null;
	}

	public final AdTimer loadAd(Context context) {
		// peekAd leaves the ad in the queue. The clearAds call below removes it along with every
		// other queued ad.
		AdTimer adTimer = queue.peekAd();

		if (adTimer != null) {
			EventBus bus = EventBus.getDefault();
			// The show hook posts CLICK, the pause hook posts IMPRESSION and the resume hook posts
			// CLOSE, each tagged with this holder.
			adTimer.setOnShow((Function0<Unit>)(new ClickCallback(bus, this, adTimer)));
			adTimer.setOnPause((Function0<Unit>)(new ImpressionCallback(bus, this, adTimer)));
			adTimer.setOnResume((Function0<Unit>)(new CloseCallback(bus, this, adTimer)));
		}
		// This is set even when the queue was empty, so currentAd becomes null and the next getAd
		// loads again.
		currentAd = adTimer;
		queue.clearAds();
		// Preload the next ad when the queue had none ready
		if (queue.isCacheable()) {
			if (adTimer == null) {
				AdTimer newAd;
				switch (queue.getType()) {
					case NATIVE:
						newAd = new NativeAdSlot(queue.getId(), context, queue.getChoice());
						break;
					case INSERT:
						newAd = new InterstitialAdTimer(queue.getId(), context);
						break;
					default:
						// This is reached only if AdType gains a constant that has no case here.
						throw new NoWhenBranchMatchedException();
				}
				// Unlike AdManager.loadAll, this sets only a tick hook, so the queue's send, fail
				// and done hooks are not called for this load.
				newAd.setOnTick((Function1<Long, Unit>)(new Function1<Long, Unit>() {
					@Override
					public Unit invoke(Long loadDuration) {
						EventBus.getDefault().post(new AdEvent(queue, loadDuration));
						return Unit.INSTANCE;
					}
				}));
				newAd.load();
				// This call still returns null. The ad queued here serves a later loadAd.
				queue.addAd(newAd);
			}
		}
		return adTimer;
	}

	public final String getName() {
		return this.name;
	}

	public final AdQueue getQueue() {
		return this.queue;
	}

	public final long getCacheTimeMillis() {
		return this.cacheTimeMillis;
	}

	public final void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public AdHolder(String name, AdQueue queue, long cacheTimeMillis) {
		super();
		this.name = name;
		this.queue = queue;
		this.cacheTimeMillis = cacheTimeMillis;
	}

	/**
	 * Bit 4 of marker selects the default cache time, one hour.
	 */
	public AdHolder(String name, AdQueue queue, long cacheTimeMillis, int marker, DefaultConstructorMarker constructorMarker) {
		this(name, queue, (4 & marker) != 0 ? DateUtils.HOUR_IN_MILLIS : cacheTimeMillis);
	}
}
