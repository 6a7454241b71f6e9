/*
 * Combines local live-channel matches with provider title hits from shown categories, hides adult
 * entries unless unlocked, and returns only the non-empty Movies, Series and Live TV sections.
 */
package lantern.tv.data

// Search returns hits across channels and shown categories' titles, adult-filtered unless unlocked.
internal suspend fun apiSearch(query: String): List<Section> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    Api.ensureCatalog()
    val unlocked = Gate.isUnlocked()
    val live = Db.channels(q).filter { unlocked || !Api.channelAdult(it) }.take(18)
    val cats = Db.categories()
    val shown = cats.filter { Api.shown(it, cats) && (unlocked || !it.adult) }
    // If the provider search fails, there are no title hits, but channel matches are still
    // returned.
    val refs = runCatching { Api.provider.search(q, shown) }.getOrElse { emptyList() }
    // A movie and a series that share portalId 5 are both kept; repeats of the same pair collapse
    // to one.
    val uniqueRefs = refs.distinctBy { it.isSeries to it.portalId }
    Db.upsertItems(uniqueRefs)  // cache search hits
    val movies = uniqueRefs.filter { !it.isSeries }.map(Api::vodSummary)
    val series = uniqueRefs.filter { it.isSeries }.map(Api::vodSummary)
    return listOf(
        Section(title = "Movies", kind = "vod", items = movies),
        Section(title = "Series", kind = "series", items = series),
        Section(title = "Live TV", kind = "live", items = live.map(Api::channelItem)),
    ).filter { it.items.isNotEmpty() }
}
