/*
 * Fail hook that does nothing. AdQueue uses its shared instance when marker bit 64 is set.
 */
package ads.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NoOpFailAction extends Lambda<Unit> implements Function0<Unit> {
	public static final NoOpFailAction INSTANCE = new NoOpFailAction();

	public final void doNothing() {
	}

	@Override
	public Unit invoke() {
		this.doNothing();
		return Unit.INSTANCE;
	}

	public NoOpFailAction() {
		super(0);
	}
}
