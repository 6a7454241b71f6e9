/*
 * Holds a season's id, number and name, defaulting to zero or empty.
 */
package lantern.tv.data

data class SeasonRef(
    val id: Long = 0,
    val number: Int = 0,
    val name: String = "",
)
