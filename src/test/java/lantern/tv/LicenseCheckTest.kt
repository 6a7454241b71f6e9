/*
 * Drives License.check and Gate through time on Robolectric's settable clock, with no screen. The
 * first test follows a trial through its counting-down days into an hourly cycle of a short
 * preview and a blocked spell. The second shows a Gate unlock outliving a fresh init for eight
 * hours, and a lock ending it at once.
 */
package lantern.tv

import android.os.SystemClock
import lantern.tv.data.Access
import lantern.tv.data.Gate
import lantern.tv.data.License
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The clock License.now() and Gate read is Robolectric's (starting near 0), moved only by [at]. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["lantern.tv.data.License", "lantern.tv.data.Gate"])
class LicenseCheckTest {
    private val minute = 60_000L
    private val hour = 60 * minute
    private val day = 24 * 60 * minute
    /**
     * Readings below this count as an unset clock, so the trial start is placed three days past
     * it.
     */
    private val floor = 1790812800000L

    /**
     * check fails the test at once if the clock refuses the new time, so no later assertion runs
     * on a stale clock.
     */
    private fun at(ms: Long) = check(SystemClock.setCurrentTimeMillis(ms))

    @Test
    fun checkRunsTheTrialThenAPreviewWindowEveryHour() {
        val app = RuntimeEnvironment.getApplication()
        License.init(app)
        // A clock before the floor is taken as unset: a full week, and the trial doesn't start.
        assertEquals(Access.Trial(7), License.check())
        assertFalse(app.getSharedPreferences("lantern", 0).contains("license_trial_start"))
        val start = floor + 3 * day
        at(start)
        assertEquals(Access.Trial(7), License.check())
        // One millisecond in still shows 7, and 7 days minus 1 ms shows 1, so days left round up.
        at(start + 1)
        assertEquals(Access.Trial(7), License.check())
        at(start + 6 * day)
        assertEquals(Access.Trial(1), License.check())
        at(start + 7 * day - 1)
        assertEquals(Access.Trial(1), License.check())
        val over = start + 7 * day
        at(over)
        // The preview ends five minutes after the trial. Blocked then runs to the hour, and at
        // over plus 60 minutes a new preview opens.
        assertEquals(Access.Preview(over + 5 * minute), License.check())
        at(over + 5 * minute - 1)
        assertEquals(Access.Preview(over + 5 * minute), License.check())
        at(over + 5 * minute)
        assertEquals(Access.Blocked(over + 60 * minute), License.check())
        at(over + 60 * minute - 1)
        assertEquals(Access.Blocked(over + 60 * minute), License.check())
        at(over + 60 * minute)
        assertEquals(Access.Preview(over + 65 * minute), License.check())
    }

    @Test
    fun anUnlockLastsEightHoursAndLockEndsItAtOnce() {
        val app = RuntimeEnvironment.getApplication()
        Gate.init(app)
        assertFalse(Gate.isUnlocked())
        val t = 1_800_000_000_000L
        at(t)
        Gate.unlock()
        at(t + 8 * hour - 1)
        // The re-init still finds the unlock, so it lives in storage; at exactly 8 hours it has
        // ended.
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
