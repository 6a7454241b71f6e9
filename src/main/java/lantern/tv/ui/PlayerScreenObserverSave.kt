/*
 * Saves a captured position and duration in seconds, with 0 for an unset duration; historyId must
 * be non-null.
 */
package lantern.tv.ui

import androidx.media3.common.C
import lantern.tv.data.Api

internal class PlayerScreenObserverSave(private val historyId: Long?, private val atMs: Long, private val totalMs: Long) {
    suspend operator fun invoke() {
        Api.savePosition(historyId!!, atMs / 1000, if (totalMs == C.TIME_UNSET) 0L else totalMs / 1000)
    }
}
