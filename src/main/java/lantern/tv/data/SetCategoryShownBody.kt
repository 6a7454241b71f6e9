package lantern.tv.data

/**
 * Shows or hides a category from `setCategoryShown`. Persists only.
 */
suspend fun setCategoryShownBody(categoryId: Long, shown: Boolean) {
    // Only stores the flag; nothing here refreshes lists already shown.
    Db.setCategoryShown(categoryId, shown)
}
