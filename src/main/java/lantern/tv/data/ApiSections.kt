package lantern.tv.data

// Sections for a tab; unknown tabs have none.
internal suspend fun apiSections(tab: String): List<Section> = when (tab) {
    "movies" -> Api.vodTab(series = false)
    "series" -> Api.vodTab(series = true)
    "home" -> Api.home()
    "live" -> Api.live()
    else -> emptyList()
}
