/*
 * Serves the TV screens' data. It builds rails (sections) for the home, live and VOD tabs from the
 * local Db cache, and refreshes that cache from the current provider when it is empty or older
 * than a day. Public suspend calls either run their work on the IO dispatcher through io or hand
 * off to package-level functions of the same name. Adult content is filtered throughout: home
 * always leaves it out, while the live and VOD tabs show it only when Gate reports unlocked. Each
 * tab builder calls ensureCatalog first, so the Db reads that follow see a populated cache.
 */
package lantern.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Api {

    /**
     * Six hours: 6 * 60 * 60,000 = 21,600,000 ms.
     */
    internal const val RAIL_TTL_MS = 6 * 60 * 60_000L
    /**
     * Staleness limit used by ensureCatalog: 24 hours, or 86,400,000 ms.
     */
    private const val CATALOG_TTL_MS = 24 * 60 * 60_000L
    private const val RAIL_LIMIT = 20
    internal const val RECENT_PER_PAGE = 42
    /**
     * Thirty days. The 30L keeps the arithmetic in Long, because 30 * 24 * 60 * 60,000 =
     * 2,592,000,000 is larger than Int.MAX_VALUE.
     */
    internal const val RECENT_WINDOW_MS = 30L * 24 * 60 * 60_000L

    /** Section id of the synthetic "just added" rail. */
    const val RECENTLY_ADDED_ID = -1L

    // Short-lived cache of adult genre ids, stamped with the time it was built.
    private var adultGenreCache: Pair<Long, Set<String>>? = null

    // Optional pattern that decides which categories are shown by default; blank means no filtering.
    private val DEFAULT_FILTER: Regex? =
        "".takeIf { it.isNotBlank() }?.let { Regex(it, RegexOption.IGNORE_CASE) }

    /**
     * Read again on every access, so each call goes to whatever Providers.current() returns at
     * that moment.
     */
    internal val provider: Provider
        get() = Providers.current()

    suspend fun sections(tab: String): List<Section> = io { apiSections(tab) }

    suspend fun refreshSections(tab: String): Boolean = io { apiRefreshSections(tab) }

    suspend fun categoryPage(kind: String, categoryId: Long, page: Int): CategoryPage =
        lantern.tv.data.categoryPage(kind, categoryId, page)

    suspend fun search(query: String): List<Section> = io { apiSearch(query) }

    suspend fun movieDetail(id: Long, play: Boolean = false): MovieDetail = lantern.tv.data.movieDetail(id, play)

    suspend fun seriesDetail(id: Long, seasonId: Long? = null, episodeId: Long? = null): SeriesDetail = io {
        seriesDetailBody(id, seasonId, episodeId)
    }

    suspend fun playback(kind: String, id: Long): Playback = io { apiPlayback(kind, id) }

    suspend fun relink(stream: StreamRef): ResolvedStream = io {
        // A null relink result becomes a PortalException, so callers get either a stream or an
        // error and never null.
        apiRelink(stream) ?: throw Portal.PortalException("No fresh link came back for that stream")
    }

    suspend fun savePosition(historyId: Long, positionSeconds: Long, durationSeconds: Long) {
        io { apiSavePosition(historyId, positionSeconds, durationSeconds) }
    }

    /**
     * Checked locally against the stored pin, with no IO.
     */
    suspend fun unlock(code: String): Unlock = Unlock(ok = code == Settings.pin)

    suspend fun applySettings(next: Settings.Snapshot): String = lantern.tv.data.applySettings(next)

    suspend fun categoryToggles(): List<CategoryToggle> = lantern.tv.data.categoryToggles()

    suspend fun setCategoryShown(categoryId: Long, shown: Boolean) {
        io { setCategoryShownBody(categoryId, shown) }
    }

    /**
     * Continue Watching scans the 40 newest history entries and drops any whose channel or item is
     * gone from the cache or is adult, whatever the Gate state. The result is then capped at 20,
     * so heavy filtering can leave fewer. Rails with no items are removed from the returned list.
     */
    internal suspend fun home(): List<Section> {
        ensureCatalog()
        val adultCategories = Db.categories().filter { it.adult }.map { it.portalId }.toSet()
        val continueWatching = Db.recentHistory(40).mapNotNull { entry ->
            val adult = if (entry.kind == "live") {
                val channel = Db.channel(entry.portalId) ?: return@mapNotNull null
                channelAdult(channel)
            } else {
                // A history kind of "series" looks up the series table, and any other VOD kind
                // looks up movies.
                val item = Db.item(entry.portalId, entry.kind == "series") ?: return@mapNotNull null
                item.categoryId in adultCategories
            }
            if (adult) {
                null
            } else {
                // The colour index cycles through 12 slots by id, so id 25 gets slot 1. Only live
                // entries get a monogram.
                Item(
                    id = entry.portalId,
                    name = entry.title,
                    posterUrl = provider.artUrl(entry.posterUri),
                    kind = entry.kind,
                    monogram = if (entry.kind == "live") monogram(entry.title) else null,
                    colourIndex = (entry.portalId % 12).toInt(),
                    progressPercent = entry.progressPercent,
                )
            }
        }.take(RAIL_LIMIT)
        // Takes the first 20 non-adult channels in Db order.
        val liveChannels = Db.channels().filter { !channelAdult(it) }.take(RAIL_LIMIT)
        return listOf(
            Section(title = "Continue Watching", kind = "mixed", items = continueWatching),
            Section(title = "Live TV", kind = "live", items = liveChannels.map { channelItem(it) }),
            Section(title = "Movies", kind = "vod", items = homeVod(false)),
            Section(title = "Series", kind = "series", items = homeVod(true)),
        ).filter { it.items.isNotEmpty() }
    }

    /**
     * Gives the newest items across all visible regular categories of one kind. When the cache has
     * none, it seeds the cache from the first of those categories and queries again.
     */
    private suspend fun homeVod(series: Boolean): List<Item> {
        val ids = visibleCategories(series).filter { !it.adult }.map { it.portalId }
        var items = Db.newestItems(ids, RAIL_LIMIT)
        if (items.isEmpty()) {
            // Nothing cached yet: pull the first page of the first regular category.
            val first = visibleCategories(series).firstOrNull { !it.adult }
            if (first != null) {
                // A failed fetch is swallowed so home still renders. The category is still marked
                // refreshed, and the rail may stay empty.
                runCatching { catalogPage(first, 1) }
                Db.markCategoryRefreshed(first.portalId)
                items = Db.newestItems(ids, RAIL_LIMIT)
            }
        }
        return items.map { vodSummary(it) }
    }

    /**
     * Genres come out in Db order, skipping the "*" genre and, while locked, adult genres. Each
     * channel goes into the section for its genre.
     */
    internal suspend fun live(): List<Section> {
        ensureCatalog()
        val unlocked = Gate.isUnlocked()
        val genres = Db.genres().filter { it.portalId != "*" && (unlocked || !it.adult) }
        val channels = Db.channels().filter { unlocked || !channelAdult(it) }
        val byGenre = channels.groupBy { it.genreId }
        val placed = mutableSetOf<Long>()
        val sections = genres.mapNotNull { genre ->
            val genreChannels = byGenre[genre.portalId].orEmpty()
            if (genreChannels.isEmpty()) {
                null
            } else {
                genreChannels.forEach { placed += it.portalId }
                Section(title = genre.title, kind = "live", items = genreChannels.map { channelItem(it) })
            }
        }.toMutableList()
        // Channels whose genre has no visible section end up in a catch-all rail.
        val rest = channels.filter { it.portalId !in placed }
        if (rest.isNotEmpty()) {
            sections += Section(title = "Other", kind = "live", items = rest.map { channelItem(it) })
        }
        return sections
    }

    /**
     * When unlocked, a synthetic rail with id RECENTLY_ADDED_ID comes first, holding adult items
     * added in the last 30 days. After it comes one section per visible category, and here empty
     * sections are kept.
     */
    internal suspend fun vodTab(series: Boolean): List<Section> {
        ensureCatalog()
        val sections = mutableListOf<Section>()
        if (Gate.isUnlocked()) {
            val since = System.currentTimeMillis() - RECENT_WINDOW_MS
            val recent = Db.newestItems(adultCategoryIds(series), RAIL_LIMIT, since = since)
            if (recent.isNotEmpty()) {
                sections += Section(
                    RECENTLY_ADDED_ID,
                    recentlyAddedTitle(series),
                    if (series) "series" else "vod",
                    recent.map { vodSummary(it) },
                )
            }
        }
        for (category in visibleCategories(series)) {
            sections += Section(
                category.portalId,
                category.title,
                if (series) "series" else "vod",
                Db.newestItems(listOf(category.portalId), RAIL_LIMIT).map { vodSummary(it) },
            )
        }
        return sections
    }

    internal fun visibleCategories(series: Boolean): List<Db.Category> {
        val all = Db.categories()
        // Passing the full list lets shown compare a category against its siblings.
        val visible = all.filter { it.isSeries == series && shown(it, all) }
        val regular = visible.filter { !it.adult }
        // Adult categories only when unlocked, and always after the regular ones.
        return if (Gate.isUnlocked()) regular + visible.filter { it.adult } else regular
    }

    internal fun shown(cat: Db.Category, all: List<Db.Category>): Boolean {
        // A stored user choice, true or false, overrides every default below.
        cat.shown?.let { return it }
        // Adult categories count as shown here; Gate checks elsewhere decide whether they appear.
        if (cat.adult) return true
        val filter = DEFAULT_FILTER ?: return true
        // The default filter applies only if some regular category of the same kind matches it.
        val anyMatch = all.any { it.isSeries == cat.isSeries && !it.adult && filter.containsMatchIn(it.title) }
        // Example: if the pattern matches the regular category "Drama", then "Kids" of the same
        // kind is hidden. If it matches no regular category, every category is shown.
        return !anyMatch || filter.containsMatchIn(cat.title)
    }

    internal fun adultCategoryIds(series: Boolean): List<Long> =
        visibleCategories(series).filter { it.adult }.map { it.portalId }

    internal fun recentlyAddedTitle(series: Boolean): String =
        if (series) "ADULT | JUST ADDED (SERIES)" else "ADULT | JUST ADDED"

    /**
     * Live and VOD are checked and refreshed separately, each against its own sync timestamp.
     */
    internal suspend fun ensureCatalog() {
        if (Db.channelCount() == 0 || Settings.syncAge("live") > CATALOG_TTL_MS) {
            syncLive()
        }
        if (Db.categories().isEmpty() || Settings.syncAge("vod") > CATALOG_TTL_MS) {
            syncCategories()
        }
    }

    internal suspend fun syncLive() {
        val catalog = provider.fetchLive()
        // Empty results leave the existing cache as it is, but the sync is still stamped, so the
        // next attempt waits another 24 hours. An exception from fetchLive skips the stamp.
        if (catalog.genres.isNotEmpty()) Db.replaceGenres(catalog.genres)
        if (catalog.channels.isNotEmpty()) Db.replaceChannels(catalog.channels)
        Settings.markSynced("live")
    }

    internal suspend fun syncCategories() {
        val categories = provider.fetchCategories()
        // Categories are upserted rather than replaced, and an empty fetch still stamps the VOD
        // sync.
        if (categories.isNotEmpty()) Db.upsertCategories(categories)
        Settings.markSynced("vod")
    }

    internal suspend fun catalogPage(category: Db.Category, page: Int): CatalogPage {
        val result = provider.categoryPage(category, page)
        // Items are cached before the page is returned, so Db.newestItems can see them straight
        // away.
        Db.upsertItems(result.items)
        return result
    }

    internal fun itemAdult(item: Db.VodItem): Boolean =
        Db.category(item.categoryId)?.adult == true

    internal fun channelAdult(channel: Db.Channel): Boolean =
        channel.censored || channel.genreId in adultGenres()

    /**
     * The set is cached for 5 seconds, so filtering many channels in one pass queries Db.genres
     * once instead of once per channel.
     */
    private fun adultGenres(): Set<String> {
        adultGenreCache?.let { (builtAt, genres) ->
            if (System.currentTimeMillis() - builtAt < 5_000L) return genres
        }
        val genres = Db.genres().filter { it.adult }.map { it.portalId }.toSet()
        adultGenreCache = System.currentTimeMillis() to genres
        return genres
    }

    internal fun channelItem(c: Db.Channel): Item =
        Item(
            id = c.portalId,
            name = c.name,
            number = c.number,
            monogram = monogram(c.name),
            colourIndex = (c.portalId % 12).toInt(),
        )

    internal fun vodSummary(i: Db.VodItem): Item =
        Item(
            id = i.portalId,
            name = i.name,
            posterUrl = provider.artUrl(i.posterUri),
            year = i.year,
            isSeries = i.isSeries,
        )

    // Up to three initials of the alphanumeric words, or the first two characters as a fallback.
    private fun monogram(name: String): String {
        // Example: "The 4:3 Show!" is stripped to "The 43 Show", which gives "T4S". A name with no
        // letters or digits, such as "+++", falls back to "++".
        val words = name.replace(Regex("[^A-Za-z0-9 ]"), "").split(" ").filter { it.isNotBlank() }
        if (words.isEmpty()) return name.take(2).uppercase()
        return words.take(3).joinToString("") { it.first().toString() }.uppercase()
    }

    /**
     * Moves the block onto the IO dispatcher and resumes the caller with its result or its
     * exception.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
}
