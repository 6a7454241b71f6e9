package lantern.tv.data

// Refresh only the visible categories that are stale (older than six hours): re-fetches
// page 1 of each due category into the cache. Returns true if any category was due.
internal suspend fun apiRefreshSections(tab: String): Boolean {
    val isSeries = when (tab) { "movies" -> false; "series" -> true; else -> return false }
    val now = System.currentTimeMillis()
    // RAIL_TTL_MS is six hours, so a category refreshed seven hours ago is due and one refreshed
    // five hours ago is not.
    val due = Api.visibleCategories(isSeries).filter { now - it.refreshedAt > Api.RAIL_TTL_MS }
    for (cat in due) {
        // A failed fetch is swallowed and the category is still marked refreshed, so it waits
        // another six hours.
        runCatching { Api.catalogPage(cat, page = 1) }
        Db.markCategoryRefreshed(cat.portalId)
    }
    return due.isNotEmpty()
}
