/*
 * Exercises the Settings screen and the Settings and Api calls behind it. The parental PIN changes
 * only while unlocked, and hiding a category removes it from the Movies tab. The form rejects bad
 * input with specific messages, in a fixed order. applySettings puts back the old settings when a
 * connect fails and keeps stored category choices across a PIN change but not across a change of
 * source. Settings.save reports only server changes and normalises MACs. UI tests start through
 * launch; the last test calls Settings.init itself.
 */
package lantern.tv

import kotlinx.coroutines.runBlocking
import lantern.tv.data.Api
import lantern.tv.data.Db
import lantern.tv.data.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class SettingsTest : AppHarness() {
    /**
     * Matched in full, so any change in the catalogue's channel or category counts breaks every
     * test that waits for it.
     */
    private val connected = "Connected — 11 channels, 7 VOD categories."
    private val pinField = "Leave blank to keep the current PIN"

    /**
     * Each digit is clicked as its own on-screen key, in order.
     */
    private fun enterPin(pin: String) = pin.forEach { click(it.toString()) }

    @Test
    fun parentalPinChangesOnlyWhileUnlocked() {
        launch(xtream())
        click("Settings")
        type(pinField, "1234")
        click("Save & connect")
        // A new PIN typed while locked is refused, not saved.
        waitFor("Unlock with the current PIN before changing it.")
        click("Locked")
        enterPin(Settings.DEFAULT_PIN)
        waitFor("Unlocked")
        type(pinField, "1234")
        click("Save & connect")
        // Once unlocked, the new PIN saves along with the connection.
        waitFor(connected)
        click("Unlocked")
        click("Locked")
        enterPin(Settings.DEFAULT_PIN)
        // After the change the default PIN no longer unlocks; only 1234 does.
        waitFor("Incorrect PIN")
        enterPin("1234")
        waitFor("Unlocked")
    }

    @Test
    fun categoriesAreShownOrHiddenAndTheMoviesTabFollows() {
        launch(xtream())
        click("Settings")
        click("Categories")
        // The count covers categories only, not the Movies and Series heading rows.
        waitFor("5 of 5 shown · press to switch · Back when done")
        waitFor("Kids Series")
        // drop(2) skips the heading and the text right after it. Check marks are filtered out so
        // each row reads as a title followed by its state.
        val rows = texts().dropWhile { it != "Show / hide categories" }.drop(2).filter { it != "✓" }
        assertEquals(
            listOf(
                "Movies", "Action Movies", "Shown", "Drama Movies", "Shown", "Classic Cinema", "Shown",
                "Series", "Drama Series", "Shown", "Kids Series", "Shown",
            ),
            rows,
        )
        click("Drama Movies")
        waitFor("4 of 5 shown · press to switch · Back when done")
        // A row's state is the text just after its title.
        assertEquals("Hidden", texts().let { it[it.indexOf("Drama Movies") + 1] })
        click("Movies")
        waitFor("Action Movies")
        assertFalse("Drama Movies" in texts())
        click("Settings")
        click("Categories")
        // The hidden choice survives leaving and reopening the screen.
        waitFor("4 of 5 shown · press to switch · Back when done")
    }

    @Test
    fun theFormRefusesBadInputAndAWrongPasswordKeepsTheOldSettings() {
        // Checks run in this order: URL present, then both username and password, then the
        // server's own verdict, then MAC format, then PIN length.
        launch()
        click("Save & connect")
        waitFor("The server url is required.")
        type("http://example.com:8080", base)
        click("Save & connect")
        waitFor("Xtream needs both a username and a password.")
        type("From your subscription", USER)
        click("Save & connect")
        waitFor("Xtream needs both a username and a password.")
        type("From your subscription", "wrong")
        click("Save & connect")
        waitFor("Couldn't connect: The server rejected that username and password")
        // A rejected login leaves portalUrl empty, so nothing was saved.
        assertEquals("", Settings.portalUrl)
        click("Stalker portal (MAC)")
        // Only five groups, so the MAC is rejected.
        type("00:1A:79:00:00:00", "00:1A:79:12:34")
        click("Save & connect")
        waitFor("That MAC doesn't look right — 12 hex digits, like 00:1A:79:12:34:56.")
        // type finds a field by the text it shows now, its placeholder or the value typed earlier.
        type("00:1A:79:12:34", "00:1A:79:12:34:56")
        type(pinField, "12")
        click("Save & connect")
        // Two digits fail the four-digit rule.
        waitFor("The PIN must be 4 digits.")
    }

    @Test
    fun applySettingsRestoresOnFailureAndWipesTheLibraryOnlyForANewServer() = runBlocking {
        launch(xtream())
        val drama = Db.categories().first { it.title == "Drama Movies" }.portalId
        fun dramaShown() = Db.categories().firstOrNull { it.portalId == drama }?.shown
        Db.setCategoryShown(drama, false)
        // Only the PIN differs from the current source, and the hidden choice survives.
        assertEquals(connected, Api.applySettings(xtream(pin = "2468")))
        assertEquals(false, dramaShown())
        val before = Settings.snapshot()
        val refused = assertThrows(Exception::class.java) {
            // Nested runBlocking because assertThrows takes a plain lambda, not a suspend one.
            runBlocking { Api.applySettings(xtream().copy(username = "nobody")) }
        }
        assertEquals("The server rejected that username and password", refused.message)
        // The failed apply leaves the snapshot and the stored choice as they were.
        assertEquals(before, Settings.snapshot())
        assertEquals(false, dramaShown())
        assertEquals(connected, Api.applySettings(m3u()))
        // After switching to M3U, no category with Drama's id carries a choice any more.
        assertNull(dramaShown())
    }

    @Test
    fun saveReportsOnlyServerChangesAndMacsAreNormalised() {
        Settings.init(RuntimeEnvironment.getApplication())
        val x = xtream()
        // save returns true for the first save and for any change it counts as a server change.
        assertTrue(Settings.save(x))
        // Surrounding spaces in the URL are ignored, and a new password or PIN alone is not a
        // server change.
        assertFalse(Settings.save(x.copy(url = " ${x.url} ", password = "other", pin = "1357")))
        assertTrue(Settings.save(x.copy(username = "someone")))
        assertTrue(Settings.save(x.copy(username = "someone", url = "$base/other")))
        assertTrue(Settings.save(m3u()))
        // A username on an M3U source is not a server change.
        assertFalse(Settings.save(m3u().copy(username = "ignored")))
        // Dashes become colons, letters become upper case and outer spaces are trimmed. Five or
        // seven groups give null.
        assertEquals("00:1A:79:12:34:5F", Settings.normalizeMac(" 00-1a-79-12-34-5f "))
        assertNull(Settings.normalizeMac("00:1A:79:12:34"))
        assertNull(Settings.normalizeMac("00:1A:79:12:34:56:78"))
    }
}
