package lantern.tv

import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndSetupTest : AppHarness() {
    @Test
    fun startShowsTheShellOnSettingsWithNoSource() {
        launch()
        val shown = texts()
        for (t in listOf("LANTERN", "Home", "Live TV", "Movies", "Series", "Search", "Settings", "Locked", "Free trial · 7 days left", "Save & connect")) {
            assertTrue("$t missing from $shown", t in shown)
        }
    }

    @Test
    fun xtreamSourceConnectsFromSettings() {
        launch()
        type("http://example.com:8080", base)
        type("From your subscription", AppHarness.USER)
        type("From your subscription", AppHarness.PASSWORD)
        click("Save & connect")
        waitFor("Connected — 11 channels, 7 VOD categories.")
    }
}
