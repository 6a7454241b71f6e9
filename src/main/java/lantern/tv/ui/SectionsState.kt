/*
 * Holds section loading as exactly one state: still loading, ready with its sections, or failed
 * with a message.
 */
package lantern.tv.ui

import lantern.tv.data.Section

sealed interface SectionsState {
    data object Loading : SectionsState
    data class Ready(val sections: List<Section>) : SectionsState
    data class Failed(val message: String) : SectionsState
}
