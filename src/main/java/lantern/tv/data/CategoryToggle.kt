/*
 * One category's visibility state, with its series and adult flags.
 */
package lantern.tv.data

data class CategoryToggle(
    val id: Long,
    val title: String,
    val isSeries: Boolean,
    val adult: Boolean,
    val shown: Boolean,
)
