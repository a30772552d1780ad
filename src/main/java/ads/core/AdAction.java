/*
 * Immutable record of an ad event on a holder. ClickCallback, ImpressionCallback and CloseCallback
 * each post one through EventBus, tagged CLICK, IMPRESSION or CLOSE.
 */
package ads.core;

public final class AdAction {
	public final AdHolder holder;
	public final AdAction.ActionType action;

	public final AdHolder getHolder() {
		return this.holder;
	}

	public final AdAction.ActionType getAction() {
		return this.action;
	}

	public AdAction(AdHolder holder, AdAction.ActionType action) {
		super();
		this.holder = holder;
		this.action = action;
	}

	public static enum ActionType {
		CLICK,
		IMPRESSION,
		CLOSE;

		private ActionType() {
		}
	}
}
