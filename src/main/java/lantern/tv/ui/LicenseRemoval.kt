/*
 * Deactivates the device license, then either notifies the caller or turns the failure into a
 * status message.
 */
package lantern.tv.ui

import androidx.compose.runtime.MutableState
import lantern.tv.data.License

/**
 * Removes the license from this device and calls [onChanged]. Any failure
 * is reported in [status]; [busy] is cleared in every case.
 */
internal suspend fun removeLicense(
    onChanged: () -> Unit,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        License.deactivate()
        // Runs only if deactivate returns without throwing.
        onChanged()
    } catch (e: Exception) {
        status.value = "Couldn't remove it: ${e.message ?: e}"
    }
    busy.value = false
}
