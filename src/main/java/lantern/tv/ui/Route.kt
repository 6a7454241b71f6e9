/*
 * Closed set of navigation destinations; only Browse carries no arguments.
 */
package lantern.tv.ui

sealed interface Route {
    data object Browse : Route
    data class Grid(val kind: String, val id: Long, val title: String) : Route
    data class Movie(val id: Long, val title: String) : Route
    data class Series(val id: Long, val title: String) : Route
}
