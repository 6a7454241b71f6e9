/*
 * One page of a category's items; the defaults describe an empty first page.
 */
package lantern.tv.data

data class CategoryPage(
    val category: CategoryRef? = null,
    val page: Int = 1,
    val totalPages: Int = 1,
    val items: List<Item> = emptyList(),
)
