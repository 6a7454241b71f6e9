/*
 * Polls License.check into a Compose state once a second.
 */
package lantern.tv.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import lantern.tv.data.Access
import lantern.tv.data.License

/**
 * Re-reads the license access status into [access] once a second,
 * for as long as the calling coroutine runs.
 */
suspend fun pollAccess(access: MutableState<Access>) {
    // Never exits by itself; cancelling the calling coroutine ends it at the delay.
    while (true) {
        access.value = License.check()
        delay(1000)
    }
}
