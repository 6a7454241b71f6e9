/*
 * Starts the app with no source and checks the shell's labels. It then connects once per source
 * type through the Settings form: Xtream with URL, username and password; Stalker with portal URL,
 * MAC and serial; M3U with a playlist URL. Each expects the same connected status line.
 */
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

    @Test
    fun stalkerSourceConnectsFromSettings() {
        launch()
        click("Stalker portal (MAC)")
        type("http://example.com/stalker_portal/c/", "$base/stalker_portal/c/")
        type("00:1A:79:00:00:00", "00-1a-79-12-34-56")
        type("Only if your provider ties the MAC to a box", "SN0001")
        click("Save & connect")
        waitFor("Connected — 11 channels, 7 VOD categories.")
        // The MAC is shown and stored in its normal form.
        waitFor("00:1A:79:12:34:56")
    }

    @Test
    fun m3uSourceConnectsFromSettings() {
        launch()
        click("M3U playlist")
        type("http://example.com/playlist.m3u", "$base/playlist.m3u")
        click("Save & connect")
        waitFor("Connected — 11 channels, 7 VOD categories.")
    }
}
