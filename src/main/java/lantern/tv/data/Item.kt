package lantern.tv.data

/**
 * One catalog item as a card shows it. Everything except [id] and [name] is
 * optional.
 */
data class Item(
    val id: Long = 0,
    val name: String = "",
    val posterUrl: String? = null,
    val kind: String? = null,
    val year: Int? = null,
    val number: Int? = null,
    val monogram: String? = null,
    val colourIndex: Int? = null,
    val progressPercent: Int? = null,
    val isSeries: Boolean? = null,
)
