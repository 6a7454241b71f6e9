package lantern.tv

import android.os.SystemClock
import lantern.tv.data.Gate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The clock Gate reads is Robolectric's, moved only by [at] (same sandbox as LicenseCheckTest). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["lantern.tv.data.License", "lantern.tv.data.Gate"])
class GateTest {
    private val hour = 3_600_000L

    private fun at(ms: Long) = check(SystemClock.setCurrentTimeMillis(ms))

    @Test
    fun anUnlockLastsEightHoursAndLockEndsItAtOnce() {
        val app = RuntimeEnvironment.getApplication()
        Gate.init(app)
        assertFalse(Gate.isUnlocked())
        val t = 1_800_000_000_000L
        at(t)
        Gate.unlock()
        at(t + 8 * hour - 1)
        Gate.init(app)
        assertTrue(Gate.isUnlocked())
        at(t + 8 * hour)
        assertFalse(Gate.isUnlocked())
        Gate.unlock()
        Gate.lock()
        assertFalse(Gate.isUnlocked())
        Gate.init(app)
        assertFalse(Gate.isUnlocked())
    }
}
