package lantern.tv.data

/** A titled row of items: `{id?, title, kind, items}`. */
data class Section(
    val id: Long? = null,
    val title: String = "",
    val kind: String = "",
    val items: List<Item> = emptyList(),
)
