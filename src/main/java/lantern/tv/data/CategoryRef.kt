/*
 * Category id and title, defaulting to zero and an empty string.
 */
package lantern.tv.data

data class CategoryRef(val id: Long = 0, val title: String = "")
