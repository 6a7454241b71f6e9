/*
 * Defines the navigation tabs in declaration order, each with a label, a key and a drawable icon,
 * plus a See-all kind that only Movies and Series have.
 */
package lantern.tv.ui

import lantern.tv.R

enum class Tab(val label: String, val key: String, val icon: Int) {
    Home("Home", "home", R.drawable.nav_home),
    Live("Live TV", "live", R.drawable.nav_live),
    Movies("Movies", "movies", R.drawable.nav_movies),
    Series("Series", "series", R.drawable.nav_series),
    Search("Search", "", R.drawable.nav_search),
    Settings("Settings", "", R.drawable.nav_settings);

    /** Only Movies and Series have a "See all" kind. */
    val seeAllKind: String? get() = when (this) {
        // Movies maps to the "vod" kind, not to its own key "movies".
        Movies -> "vod"
        Series -> "series"
        else -> null
    }
}
