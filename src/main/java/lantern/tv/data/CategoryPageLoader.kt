/*
 * Builds one category page on the IO dispatcher, returning an empty page when the category is
 * unknown, or adult and locked. The recently-added id pages adult items from a recent time window
 * in the database; any other id pages through Api.catalogPage.
 */
package lantern.tv.data

import kotlin.math.ceil

suspend fun categoryPage(kind: String, categoryId: Long, page: Int): CategoryPage = io {
    val series = kind == "series"
    if (categoryId == Api.RECENTLY_ADDED_ID) {
        // The recently-added view over adult categories needs the unlock.
        if (!Gate.isUnlocked()) return@io CategoryPage()
        val adultIds = Api.adultCategoryIds(series)
        val since = System.currentTimeMillis() - Api.RECENT_WINDOW_MS
        val total = Db.countItems(adultIds, since)
        // Pages are 1-based: at 20 items per page, page 3 skips the first 40 items.
        val newest = Db.newestItems(adultIds, Api.RECENT_PER_PAGE, (page - 1) * Api.RECENT_PER_PAGE, since)
        // totalPages never drops below 1, so zero recent items still yield one empty page.
        return@io CategoryPage(
            category = CategoryRef(Api.RECENTLY_ADDED_ID, Api.recentlyAddedTitle(series)),
            page = page,
            totalPages = maxOf(ceil(total / Api.RECENT_PER_PAGE.toDouble()).toInt(), 1),
            items = newest.map { Api.vodSummary(it) },
        )
    }
    val category = Db.category(categoryId) ?: return@io CategoryPage()
    // Adult categories need the unlock.
    if (category.adult && !Gate.isUnlocked()) return@io CategoryPage()
    val result = Api.catalogPage(category, page)
    CategoryPage(
        CategoryRef(category.portalId, category.title),
        page,
        result.totalPages,
        result.items.map { Api.vodSummary(it) },
    )
}
