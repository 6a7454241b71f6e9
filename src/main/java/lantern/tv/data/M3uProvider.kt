/*
 * Downloads the playlist at the configured portal URL, splits its entries into live channels and
 * video-on-demand items, and serves every catalog call from one cached parse. Each public query
 * goes through playlist(), which holds the mutex while it checks the cache and, if the cache is
 * missing or stale, downloads and parses again. reset() clears the cache so the next call
 * downloads again, and check() forces a fresh download to validate the URL.
 */
package lantern.tv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Generic M3U playlist provider — any playlist URL, IPTV or otherwise.
 *
 *  Entries ending in a video extension land in one VOD group per playlist
 *  group-title; everything else is a channel. The file is read line by
 *  line and parsed once per [PARSE_TTL_MS].                               */
object M3uProvider : Provider {

    /**
     * Sent as the User-Agent header on the playlist request.
     */
    override val userAgent = "VLC/3.0.20 LibVLC/3.0.20"
    private const val PER_PAGE = 42
    /**
     * 10 × 60,000 ms, so a parse is reused for ten minutes.
     */
    private const val PARSE_TTL_MS = 10 * 60_000L
    /**
     * Guards parsed and serializes downloads, so callers that arrive together wait and then reuse
     * one result.
     */
    private val lock = Mutex()

    override suspend fun reset() = lock.withLock { parsed = null }

    override suspend fun check() {
        // force skips the cache, so a newly entered URL is really fetched.
        val p = playlist(force = true)
        if (p.channels.isEmpty() && p.categories.isEmpty()) {
            throw Portal.PortalException("That URL didn't return an M3U playlist with any entries")
        }
    }

    override suspend fun fetchLive(): LiveCatalog {
        val p = playlist()
        return LiveCatalog(p.genres, p.channels)
    }

    override suspend fun fetchCategories(): List<Db.Category> = playlist().categories

    override suspend fun categoryPage(category: Db.Category, page: Int): CatalogPage {
        val all = playlist().movies[category.portalId].orEmpty()
        // Pages are 1-based. For example, 100 items give ceil(100/42) = 3 pages, and page 3 is
        // items 84 until 100; an empty group still reports 1 page.
        val max = Math.ceil(all.size / PER_PAGE.toDouble()).toInt().coerceAtLeast(1)
        // A page past the end clamps start to size, which yields an empty list.
        val start = ((page - 1) * PER_PAGE).coerceAtMost(all.size)
        val end = (start + PER_PAGE).coerceAtMost(all.size)
        return CatalogPage(all.subList(start, end), max)
    }

    override suspend fun search(query: String, categories: List<Db.Category>): List<Db.VodItem> {
        val wanted = categories.map { it.portalId }.toSet()
        // Ids with no movies in the playlist contribute nothing.
        val all = playlist().movies.filterKeys { it in wanted }.values.flatten()
        // Case-insensitive substring match in playlist order, capped at 60 hits.
        return all.filter { it.name.contains(query, ignoreCase = true) }.take(60)
    }

    /**
     * cmd carries the entry URL; an item without one can't be played.
     */
    override suspend fun movieFile(item: Db.VodItem): Playable? =
        item.cmd?.let { Playable(StreamRef("vod", it), item.portalId) }

    /**
     * Playlists have no series structure, so there are no seasons or episodes.
     */
    override suspend fun seasons(item: Db.VodItem) = emptyList<SeasonRef>()
    override suspend fun episodes(item: Db.VodItem, seasonId: Long) = emptyList<EpisodeRef>()
    override suspend fun episodeFile(item: Db.VodItem, seasonId: Long, episodeId: Long): Playable? = null

    override suspend fun resolve(stream: StreamRef): ResolvedStream {
        // The query string is dropped and the path lowercased, so "a/B.M3U8?tok=1" counts as HLS.
        val path = stream.cmd.substringBefore('?').lowercase()
        // Live entries default to HLS unless the path ends in .ts or a video extension.
        val hls = path.endsWith(".m3u8") || path.endsWith(".m3u") ||
            (stream.type == "live" && !path.endsWith(".ts") && !VIDEO_FILE.containsMatchIn(path))
        return ResolvedStream(stream.cmd, hls)
    }

    // ---- Parsed playlist cache ---------------------------------------

    private class Parsed(
        val genres: List<Db.Genre>,
        val channels: List<Db.Channel>,
        val categories: List<Db.Category>,
        val movies: Map<Long, List<Db.VodItem>>,
    )

    /**
     * Time of the parse paired with its result; null means nothing is cached.
     */
    private var parsed: Pair<Long, Parsed>? = null

    private suspend fun playlist(force: Boolean = false): Parsed {
        lock.withLock {
            // The return exits playlist() from inside the inline withLock, and the lock is still
            // released.
            parsed?.let { (at, p) ->
                if (!force && System.currentTimeMillis() - at < PARSE_TTL_MS) return p
            }
            // If download throws, the old cache entry stays in place.
            val p = download()
            parsed = System.currentTimeMillis() to p
            return p
        }
    }

    private suspend fun download(): Parsed = withContext(Dispatchers.IO) {
        val raw = Settings.portalUrl.trim()
        val url = if (raw.startsWith("http")) raw else "http://$raw"
        // Builder.url rejects a malformed URL, and that rejection is turned into a user-facing
        // PortalException.
        val req = try {
            Request.Builder().url(url).header("User-Agent", userAgent).build()
        } catch (_: Throwable) {
            throw Portal.PortalException("That playlist URL isn't valid")
        }
        val genres = LinkedHashMap<String, Db.Genre>()
        val channels = ArrayList<Db.Channel>()
        val cats = LinkedHashMap<Long, Db.Category>()
        val movies = LinkedHashMap<Long, MutableList<Db.VodItem>>()
        // Gives the first VOD item 1,000,000,000, the second 999,999,999, and so on.
        var counter = 0L
        Portal.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw Portal.PortalException("The playlist URL answered HTTP ${resp.code}")
            }
            val source = resp.body?.source()
                ?: throw Portal.PortalException("The playlist was empty")
            // Holds the latest #EXTINF until the next URL line takes it.
            var pendingExtinf: String? = null
            while (true) {
                val line = source.readUtf8Line() ?: break
                val trimmed = line.trim()
                when {
                    trimmed.startsWith("#EXTINF", ignoreCase = true) -> pendingExtinf = trimmed
                    // The other # lines leave pendingExtinf in place, so directives between
                    // #EXTINF and its URL don't break the pairing.
                    trimmed.isEmpty() || trimmed.startsWith("#") -> { /* header, directives, comments */ }
                    else -> {
                        // A bare URL gets a synthetic header whose title is the URL itself.
                        val info = pendingExtinf ?: "#EXTINF:-1,$trimmed"
                        pendingExtinf = null
                        val attrs = ATTRIBUTE.findAll(info)
                            .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                        // The title comes from the text after the comma, then tvg-name, then the
                        // URL.
                        val title = displayName(info).ifBlank { attrs["tvg-name"].orEmpty() }
                            .ifBlank { trimmed }
                        val group = attrs["group-title"].orEmpty().ifBlank { "Other" }
                        val logo = attrs["tvg-logo"]?.ifBlank { null }
                        // Same extension test as resolve, so movie files never become channels.
                        if (VIDEO_FILE.containsMatchIn(trimmed.substringBefore('?'))) {
                            val catId = stableId("movies:$group") * 2
                            cats.getOrPut(catId) { Db.Category(catId, group, false, 0) }
                            val bucket = movies.getOrPut(catId) { ArrayList() }
                            bucket += Db.VodItem(
                                catId, stableId(trimmed), title,
                                null, null, null, null, null, null, false,
                                logo, 1_000_000_000L - counter, trimmed,
                            )
                            counter++
                        } else {
                            // A genre's index is the count of genres seen before it, so groups
                            // keep their first-seen order 0, 1, 2, and so on.
                            genres.getOrPut(group) {
                                Db.Genre(group, group, genres.size, Db.adultTitle(group))
                            }
                            // Numbers are assigned before distinctBy runs, so a dropped duplicate
                            // leaves a gap.
                            channels += Db.Channel(
                                portalId = stableId(trimmed), number = channels.size + 1,
                                name = title, cmd = trimmed, genreId = group, censored = false,
                            )
                        }
                    }
                }
            }
        }
        // Drop entries whose portalId repeats (duplicate URLs in the playlist).
        Parsed(
            genres = genres.values.toList(),
            channels = channels.distinctBy { it.portalId },
            categories = cats.values.toList(),
            movies = movies.mapValues { it.value.distinctBy { vod -> vod.portalId } },
        )
    }

    // ---- Parsing helpers ----------------------------------------------

    // The title rides after the comma that closes the attribute block
    // (quoted attribute values may themselves contain commas).
    private fun displayName(extinf: String): String {
        var quoted = false
        extinf.forEachIndexed { i, c ->
            when {
                // Each quote flips the state, so a comma inside "A, B" is skipped.
                c == '"' -> quoted = !quoted
                // For '#EXTINF:-1 group-title="A, B",News' this returns "News".
                c == ',' && !quoted -> return extinf.substring(i + 1).trim()
            }
        }
        // No unquoted comma means no title, and the caller falls back to tvg-name.
        return ""
    }

    /**
     * Anchored at the end, so the caller must strip the query string first.
     */
    private val VIDEO_FILE = Regex("\\.(mp4|mkv|avi|mov|m4v|webm)$", RegexOption.IGNORE_CASE)
    /**
     * Matches only double-quoted values; key=value pairs without quotes are ignored.
     */
    private val ATTRIBUTE = Regex("([\\w-]+)=\"([^\"]*)\"")
}
