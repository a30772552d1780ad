/*
 * Done hook that ignores the load duration. AdQueue uses its shared instance when marker bit 128
 * is set.
 */
package ads.core;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NoOpDoneAction extends Lambda<Unit> implements Function1<Long, Unit> {
	public static final NoOpDoneAction INSTANCE = new NoOpDoneAction();

	public final void doNothing(long loadDuration) {
	}

	@Override
	public Unit invoke(Long value) {
		// A null value would throw when it is unboxed.
		this.doNothing(((Number)value).longValue());
		return Unit.INSTANCE;
	}

	public NoOpDoneAction() {
		super(1);
	}
}
