/*
 * Send hook that does nothing. AdQueue uses its shared instance when marker bit 32 is set.
 */
package ads.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpSendAction extends Lambda<Unit> implements Function0<Unit> {
	public static final NoOpSendAction INSTANCE = new NoOpSendAction();

	public final void doNothing() {
	}

	@Override
	public Unit invoke() {
		this.doNothing();
		return Unit.INSTANCE;
	}

	public NoOpSendAction() {
		super(0);
	}
}
