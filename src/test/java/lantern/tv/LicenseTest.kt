package lantern.tv

import android.content.Context
import java.net.ServerSocket
import lantern.tv.data.License
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** Job 5: the licence as the viewer meets it (trial, licence screen, preview, paywall). */
class LicenseTest : AppHarness() {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("lantern", Context.MODE_PRIVATE)

    @Test
    fun theTrialsLicenseScreenShowsTheRefusalAndOffersNoRemoval() {
        // HTTPS goes to a closed port on 127.0.0.1, so activation fails the same way on every machine.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "$closed")
        try {
            launch()
            click("License: free trial, 7 days left")
            waitFor("Free trial — 7 days left.", part = true)
            type("From your receipt email", "LNTR-0000-TEST")
            click("Activate")
            waitFor("Failed to connect to /127.0.0.1:$closed")
            assertFalse("Remove license from this TV" in texts())
            assertTrue("Free trial · 7 days left" in texts())
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    fun afterTheTrialAPreviewRunsThenThePaywallCloses() {
        prefs.edit().putLong("license_trial_start", License.now() - 8 * 24 * 3_600_000L).commit()
        launch()
        waitFor("Free preview · ", part = true)
        assertTrue("License: free trial ended" in texts())
        assertFalse(texts().any { it.startsWith("Free trial ·") })
        // The window opened ten minutes ago: the paywall stays until the hour is up.
        prefs.edit().putLong("license_preview_start", License.now() - 10 * 60_000L).commit()
        waitFor("Your free trial has ended")
        waitFor("It opens again in 50 minutes.", part = true)
        assertFalse("Settings" in texts())
        click("Close Lantern")
        assertTrue(activity.isFinishing)
    }
}
