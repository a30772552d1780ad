package app.ui.events;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector implements SensorEventListener {

    private final long mSensitivity = 500L;

    private final long mResetShakeCount = 3000L;

    public int mShakeCount;

    public long mLastShakeTime;

    // 기기가 총 몇번 흔들렸는지 말한다.
    public app.ui.events.ShakeDetector.OnShakeListener shakeListener;

    public final void setShakeListener(app.ui.events.ShakeDetector.OnShakeListener listener) {
        this.shakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (this.shakeListener != null) {
            // Three values are read, so the event must carry at least three axes.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;
            // Vector magnitude in multiples of standard gravity, compared against 3.6.
            double gForce = Math.sqrt((double) (gX * gX + gY * gY + gZ * gZ));
            // 힘에 대한 값 측정
            if (gForce > 3.6f) {// 해당 값은 임의의 값으로 조정가능
                long now = System.currentTimeMillis();
                // 감도에 대한 시간으로 결국 위 변화값을 확정해야함
                if (mLastShakeTime + mSensitivity > now) { // ignore shake event too close to the last event
                    return;
                }
                // After more than 3000 ms without an accepted shake, the count restarts, so the
                // next shake reports 1. Example: shakes at 0, 600 and 1200 ms report 1, 2 and 3;
                // one at 5000 ms reports 1.
                if (mLastShakeTime + mResetShakeCount < now) { // reset the shake count after 3 seconds of no shakes
                    mShakeCount = 0;
                }
                mLastShakeTime = now;
                ++mShakeCount;
                OnShakeListener listener = this.shakeListener;
				// 흔들림 횟수(int) 을 파라미터로 OnShakeListener에서 구현 되어진다.
                listener.onShake(this.mShakeCount);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {


        void onShake(int count);
    }
}
