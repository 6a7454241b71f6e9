/*
 * Pairs a page of catalog video items with the total page count.
 */
package lantern.tv.data

data class CatalogPage(val items: List<Db.VodItem>, val totalPages: Int)
