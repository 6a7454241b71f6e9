/*
 * Disposing this turns the view's keep-screen-on flag off again.
 */
package lantern.tv.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class PlayerScreenDisposeView(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
