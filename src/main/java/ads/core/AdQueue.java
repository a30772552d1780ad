/*
 * One ad source: its id, its format, a corner position, whether it is cacheable, and a thread-safe
 * queue of ad objects. AdManager.loadAll fills the queue and attaches the send, fail and done
 * hooks to each ad. AdHolder.loadAd reads the head and then empties the queue. The long
 * constructor fills in defaults chosen by flag bits.
 */
package ads.core;

import app.ads.nativead.AdTimer;

import kotlin.collections.CollectionsKt;

import java.util.concurrent.ConcurrentLinkedQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AdQueue {

	public String id;
	public final boolean cacheable;
	public final AdType type;
	public final AdChoicePosition choice;
	/**
	 * ConcurrentLinkedQueue keeps FIFO order and lets ads be added and cleared from different
	 * threads without extra locking.
	 */
	public final ConcurrentLinkedQueue<AdTimer> ads;
	/**
	 * AdManager.loadAll reads this to skip the queue. Nothing here sets it.
	 */
	public boolean requested;
	public final Function0<Unit> onAdRequestSend;
	public final Function0<Unit> onAdRequestFail;
	public final Function1<Long, Unit> onAdRequestDone;

	public final void clearAds() {
		this.ads.clear();
	}

	public final boolean isCacheable() {
		return this.cacheable;
	}

	public final AdChoicePosition getChoice() {
		return this.choice;
	}

	public final boolean isRequested() {
		return this.requested;
	}

	public final String getId() {
		return this.id;
	}

	public final Function1<Long, Unit> getOnAdRequestDone() {
		return this.onAdRequestDone;
	}

	public final Function0<Unit> getOnAdRequestFail() {
		return this.onAdRequestFail;
	}

	public final Function0<Unit> getOnAdRequestSend() {
		return this.onAdRequestSend;
	}

	public final AdType getType() {
		return this.type;
	}

	/**
	 * Returns the oldest ad without removing it, or null when the queue is empty.
	 */
	public final AdTimer peekAd() {
		return CollectionsKt.elementAtOrNull(this.ads, 0);
	}

	/**
	 * The parameter check rejects a null ad before it reaches the queue.
	 */
	public final void addAd(AdTimer ad) {
		Intrinsics.checkNotNullParameter(ad, "ad");
		this.ads.add(ad);
	}

	public AdQueue(String id, boolean cacheable, String name, AdType type, AdChoicePosition choice, Function0<Unit> onAdRequestSend, Function0<Unit> onAdRequestFail, Function1<? super Long, Unit> onAdRequestDone) {
		super();
		this.id = id;
		this.cacheable = cacheable;
		this.type = type;
		this.choice = choice;
		this.onAdRequestSend = onAdRequestSend;
		this.onAdRequestFail = onAdRequestFail;
		this.onAdRequestDone = (Function1<Long, Unit>) onAdRequestDone;
		this.ads = new ConcurrentLinkedQueue();
	}

	public AdQueue(String id, boolean cacheable, String name, AdType type, AdChoicePosition choice, Function0 onAdRequestSend, Function0 onAdRequestFail, Function1 onAdRequestDone, int marker, DefaultConstructorMarker constructorMarker) {
		// Each set bit swaps in a default: 16 picks TOP_LEFT, 32 a no-op send hook, 64 a no-op
		// fail hook and 128 a no-op done hook. For example, marker 144 (16 + 128) keeps only the
		// given send and fail hooks.
		this(id, cacheable, name, type,
				(16 & marker) != 0 ? AdChoicePosition.TOP_LEFT : choice,
				(32 & marker) != 0 ? (Function0)NoOpSendAction.INSTANCE : onAdRequestSend,
				(64 & marker) != 0 ? (Function0)NoOpFailAction.INSTANCE : onAdRequestFail,
				(128 & marker) != 0 ? (Function1)NoOpDoneAction.INSTANCE : onAdRequestDone);
	}
}
