/*
 * Holds one popup menu entry: a label, an icon resource id where 0 means no icon, a mutable
 * enabled flag and the callback to run when the entry is chosen.
 */
package app.report;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PopAction {
    public final String name;
    public final int icon;
    /**
     * The only mutable field; because equals and hashCode read it, toggling it changes the entry's
     * equality and hash.
     */
    public boolean enabled;
    public final Function0<Unit> callback;

    public PopAction(String name, int icon, boolean enabled, Function0<Unit> callback) {
        this.name = name;
        this.icon = icon;
        this.enabled = enabled;
        this.callback = callback;
    }

    public final Function0<Unit> getCallback() {
        return this.callback;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final int getIcon() {
        return this.icon;
    }

    public final String getName() {
        return this.name;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Compares all four fields; callbacks are compared with their own equals, which for lambdas
     * that do not override it means reference identity.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            return !(other instanceof PopAction) ? false :
                    Intrinsics.areEqual(this.name, ((PopAction) other).name)
                            && this.icon == ((PopAction) other).icon && this.enabled == ((PopAction) other).enabled && Intrinsics.areEqual(this.callback, ((PopAction) other).callback);

        }
    }

    public int hashCode() {
        // Combines fields with the multiplier 31, with a null name or a null callback contributing
        // 0.
        int hashCode = this.name != null ? this.name.hashCode() : 0;
        hashCode = (hashCode * 31 + Integer.hashCode(this.icon)) * 31;
        boolean enabled = this.enabled;
        // The flag contributes 1 when enabled and 0 otherwise.
        hashCode = (hashCode + (enabled ? 1 : 0)) * 31;
        Function0<Unit> callback = this.callback;
        int result = hashCode;
        if (callback != null) {
            result = hashCode + callback.hashCode();
        }

        return result;
    }

    /**
     * The label for the flag is spelled enable here, unlike the field name.
     */
    public String toString() {
        return "Action(name=" + this.name + ", icon=" + this.icon + ", enable=" + this.enabled + ", callback=" + this.callback + ")";
    }

}
