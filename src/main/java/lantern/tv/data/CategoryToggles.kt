package lantern.tv.data

/**
 * Category toggles for the Settings screen: show or hide whole categories
 * (adult ones only while the gate is open).
 */
suspend fun categoryToggles(): List<CategoryToggle> = io {
    // Ensure categories exist first; visibility and grouping read from the DB.
    Api.ensureCatalog()
    // The full list is kept so each shown() call can look at every category, not just the filtered
    // ones.
    val all = Db.categories()
    all
        .filter { c -> Gate.isUnlocked() || !c.adult }
        .sortedWith(compareBy(Db.Category::isSeries, Db.Category::adult, Db.Category::portalId))
        .map { c ->
            CategoryToggle(c.portalId, c.title, c.isSeries, c.adult, Api.shown(c, all))
        }
}
