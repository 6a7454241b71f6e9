package lantern.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 13: the parental gate, against the Xtream stand-in. */
class GateScreenTest : AppHarness() {
    /** Presses the keypad's digits; the dialog is drawn last, so its keys are the last nodes showing them. */
    private fun pin(code: String) = code.forEach { d -> click("$d", texts().count { it == "$d" } - 1) }

    /** Scrolls the rail stack to its [index]th rail until [text] shows there. */
    private fun scrollUntil(index: Int, text: String) = settleUntil("\"$text\" in rail $index") {
        nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
            ?.let { it.config[SemanticsActions.ScrollToIndex].action!!.invoke(index) }
        text in texts()
    }

    @Test
    fun pinUnlocksAdultEntriesAndTheLockRowLocksAtOnce() {
        launch(xtream())
        click("Movies")
        waitShown("Action Movies")
        assertFalse("ADULT | JUST ADDED" in texts())
        click("Live TV")
        scrollUntil(3, "Cinema Classic") // the "Movies" genre
        assertFalse("Late Night Cinema" in texts())

        click("Locked")
        waitShown("Enter Parental PIN")
        pin("1234")
        waitShown("Incorrect PIN")
        pin("7700")
        waitShown("Unlocked")
        scrollUntil(3, "Late Night Cinema")
        click("Movies")
        waitShown("ADULT | JUST ADDED")
        openCard("After Hours Suite")
        waitShown("Adults only.")

        click("Unlocked")
        waitShown("Locked")
        click("Play")
        waitShown("Locked — unlock the adult gate first.")
        click("Movies")
        waitShown("Action Movies")
        assertFalse("ADULT | JUST ADDED" in texts())
    }
}
