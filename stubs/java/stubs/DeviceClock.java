/*
 * STAND-IN for the device's clock: a Robolectric shadow of SystemClock, named in
 * robolectric.properties. Robolectric has one fake clock, and its SystemClock.sleep moves that
 * clock on at once on any thread, so a background thread that sleeps in a loop (GL2JNIView's
 * watchdog) runs days of the app's time in a second. Here a thread other than the main one sleeps
 * as on a device: for real, while the fake clock moves only as the main thread's looper is run.
 */
package stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        // Like SystemClock.sleep: an interrupt does not end the sleep, and is kept.
        long until = System.nanoTime() + ms * 1_000_000L;
        boolean interrupted = false;
        for (long left; (left = until - System.nanoTime()) > 0; ) {
            try {
                Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
