/*
 * Maps a fling to one of four swipe directions and passes it to the subclass's onSwipe, whose
 * result becomes the fling's result. onFling ignores the velocities and uses only the start and
 * end points. computeAngle turns those points into degrees counterclockwise from rightward, and
 * fromAngle picks the 90-degree sector containing that angle.
 */
package app.ui.events;

import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public static enum SwipeDirection {
        UP,
        DOWN,
        LEFT,
        RIGHT;

        private SwipeDirection() {
        }

        public static final SwipeDirection.SwipeDirectionCompanion Companion = new SwipeDirection.SwipeDirectionCompanion((kotlin.jvm.internal.DefaultConstructorMarker) null);

        public static final class SwipeDirectionCompanion {
            public final SwipeDirection fromAngle(double angle) {
                // Sectors are half-open: [45,135) is UP, [0,45) and [315,360) are RIGHT, [225,315)
                // is DOWN, and the rest, [135,225), is LEFT.
                return this.isInRange(angle, 45.0F, 135.0F) ? SwipeDirection.UP : (!this.isInRange(angle, 0.0F, 45.0F) && !this.isInRange(angle, 315.0F, 360.0F) ? (this.isInRange(angle, 225.0F, 315.0F) ? SwipeDirection.DOWN : SwipeDirection.LEFT) : SwipeDirection.RIGHT);
            }

            public final boolean isInRange(double angle, float init, float end) {
                return angle >= (double)init && angle < (double)end;
            }

            public SwipeDirectionCompanion() {
            }

            public SwipeDirectionCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return this.onSwipe(this.getSwipeDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    public final SwipeDirection getSwipeDirection(float x1, float y1, float x2, float y2) {
        double angle = this.computeAngle(x1, y1, x2, y2);
        return SwipeDirection.Companion.fromAngle(angle);
    }

    public final double computeAngle(float x1, float y1, float x2, float y2) {
        double rx1 = (double)x1;
        double ry1 = (double)y1;
        double ry2 = (double)y2;
        double rx2 = (double)x2;
        double deltaX = rx2 - rx1;
        // Start minus end, because screen y grows downward, so an upward drag gives a positive
        // deltaY.
        double deltaY = ry1 - ry2;
        double radAngle = Math.atan2(deltaY, deltaX) + Math.PI;
        double degreeAngle = 180.0D * radAngle / Math.PI;
        // The +pi shift moves the angle into (0,360] degrees, and +180 then modulo 360 undoes it
        // into [0,360). So a drag straight right gives 0 and straight up gives 90.
        return (degreeAngle + (double)180) % (double)360;
    }

    public abstract boolean onSwipe(SwipeDirection direction);
}
