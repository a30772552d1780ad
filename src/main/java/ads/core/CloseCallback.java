/*
 * Hook that AdHolder.loadAd sets as an ad's resume callback. Each call posts a CLOSE AdAction for
 * its holder on the given EventBus.
 */
package ads.core;

import app.ads.nativead.AdTimer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.greenrobot.eventbus.EventBus;

public final class CloseCallback extends Lambda<Unit> implements Function0<Unit> {

	public final EventBus bus;
	public final AdHolder holder;

	public final void sendClose() {
		this.bus.post(new AdAction(this.holder, AdAction.ActionType.CLOSE));
	}

	@Override
	public Unit invoke() {
		this.sendClose();
		return Unit.INSTANCE;
	}

	/**
	 * The ad argument is accepted but not kept. Only the bus and the holder are used.
	 */
	public CloseCallback(EventBus bus, AdHolder holder, AdTimer ad) {
		super(0);
		this.bus = bus;
		this.holder = holder;
	}
}
