/*
 * Carries two mutable booleans, primary and secondary. CommentAdapter treats any CommentFlags item
 * as its comment header and binds it to CommentHeaderHolder.
 */
package app.comment;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CommentFlags {
    public boolean primary;
    public boolean secondary;

    public CommentFlags(boolean primary, boolean secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public boolean getPrimary() {
        return primary;
    }

    public boolean getSecondary() {
        return secondary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    // bit 2 of the mask means secondary takes its default, false
    public CommentFlags(boolean primary, boolean secondary, int mask, DefaultConstructorMarker marker) {
        // Example: mask 3 with secondary true yields false, mask 1 keeps secondary as passed, and
        // primary is never changed by the mask.
        this(primary, (mask & 2) != 0 ? false : secondary);
    }
}
