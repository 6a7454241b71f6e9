/*
 * Translates the portal's JSON calls into the app's Provider operations: live genres and channels,
 * VOD categories, paged listings, search, seasons, episodes and file lookup. Reads go through
 * Portal.call with a module and action, and the returned rows are mapped field by field into Db
 * records. VOD listings, season and episode lists, and file lookups all use the same
 * get_ordered_list action with different parameters. Playback turns a StreamRef into a URL through
 * Portal.createLink, and watch progress goes to Portal.setNotEnded.
 */
package lantern.tv.data

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/**
 * Adapter from the STB-emulation portal protocol ([Portal]) to the neutral
 * [Provider] contract.
 */
object StalkerProvider : Provider {

    override val userAgent: String
        get() = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"

    /**
     * The genre list is fetched and discarded; the call only exercises the portal connection.
     */
    override suspend fun check() {
        Portal.call("itv", "get_genres")
    }

    override suspend fun reset() = Portal.reset()

    override suspend fun fetchLive(): LiveCatalog {
        val genres = Portal.call("itv", "get_genres").rows().map {
            Db.Genre(it.str("id").orEmpty(), it.str("title").orEmpty(), it.int("number"), it.truthy("censored"))
        }
        val channels = Portal.call("itv", "get_all_channels", mapOf("force_ch_link_check" to "")).rows()
            .map {
                Db.Channel(
                    it.long("id"), it.int("number"), it.str("name").orEmpty(), it.str("cmd").orEmpty(),
                    it.str("tv_genre_id").orEmpty(), it.truthy("censored"),
                )
            }
        return LiveCatalog(genres, channels)
    }

    override suspend fun fetchCategories(): List<Db.Category> =
        Portal.call("vod", "get_categories").rows()
            .filter { it.str("id") != "*" }
            .map {
                val title = it.str("title").orEmpty()
                // The series flag comes only from the title: "TV Serials" matches SERIAL ignoring
                // case, so it is true.
                Db.Category(it.long("id"), title, SERIES_TITLE.containsMatchIn(title), 0L)
            }

    override suspend fun categoryPage(category: Db.Category, page: Int): CatalogPage =
        fetchList(category.portalId.toString(), page)

    override suspend fun search(query: String, categories: List<Db.Category>): List<Db.VodItem> {
        val allowed = categories.map { it.portalId }.toSet()
        // Searches "*" plus each adult category by its own id, page 1 only. For example,
        // categories 5 and 9 with only 9 adult give scopes "*" and "9".
        val scopes = listOf("*") + categories.filter { it.adult }.map { it.portalId.toString() }
        // A failing scope contributes no rows instead of aborting the search, and results outside
        // the given categories are dropped.
        return scopes
            .flatMap { runCatching { fetchList(it, 1, query).items }.getOrElse { emptyList() } }
            .filter { it.categoryId in allowed }
    }

    override suspend fun movieFile(item: Db.VodItem): Playable? =
        firstFile("*", item.portalId)

    override suspend fun seasons(item: Db.VodItem): List<SeasonRef> =
        list(item.categoryId.toString(), item.portalId)
            .filter { it.truthy("is_season") }
            .map { SeasonRef(it.long("id"), it.int("season_number"), it.str("name").orEmpty()) }

    override suspend fun episodes(item: Db.VodItem, seasonId: Long): List<EpisodeRef> =
        list(item.categoryId.toString(), item.portalId, seasonId = seasonId)
            .map { EpisodeRef(it.long("id"), it.int("series_number"), it.str("name").orEmpty()) }

    override suspend fun episodeFile(
        item: Db.VodItem, seasonId: Long, episodeId: Long,
    ): Playable? = firstFile(item.categoryId.toString(), item.portalId, seasonId, episodeId)

    override suspend fun resolve(stream: StreamRef): ResolvedStream? {
        // Any type other than "live" is resolved as vod.
        val type = if (stream.type == "live") "itv" else "vod"
        // HLS is detected by ".m3u8" appearing anywhere in the returned link.
        return Portal.createLink(type, stream.cmd)?.let { ResolvedStream(it, hls = ".m3u8" in it) }
    }

    override suspend fun reportPosition(history: Db.History, positionSeconds: Long) {
        // Nothing is reported when the history has no videoId; a missing episode is sent as 0.
        Portal.setNotEnded(
            history.videoId ?: return,
            positionSeconds,
            history.fileId,
            history.episode ?: 0,
        )
    }

    override fun artUrl(uri: String?): String = Portal.artUrl(uri)

    private suspend fun fetchList(
        category: String, page: Int, search: String? = null,
    ): CatalogPage {
        val envelope = Portal.call(
            "vod", "get_ordered_list",
            mapOf(
                "category" to category,
                "sortby" to "added",
                "p" to page,
                "movie_id" to 0,
                "season_id" to 0,
                "episode_id" to 0,
                "fav" to 0,
                "hd" to 0,
                "not_ended" to 0,
                "search" to search,
            ),
        )
        val rows = envelope.rows()
        // Use the envelope's paging hints; fall back to the row count and
        // 14 items per page when they are missing.
        val obj = envelope as? JsonObject
        // Paging: 30 items at 14 per page gives ceil(2.14) = 3 pages. A zero or missing total
        // falls back to the row count, and an empty result still reports 1 page.
        val total = obj?.int("total_items")?.takeIf { it > 0 } ?: rows.size
        val perPage = obj?.int("max_page_items")?.takeIf { it > 0 } ?: 14
        // A non-numeric scope such as "*" gives 0, so rows without their own category_id get
        // category 0.
        val catId = category.toLongOrNull() ?: 0L
        return CatalogPage(
            items = rows
                .filter { !it.str("id").isNullOrBlank() }
                .map { normalize(it, catId) },
            totalPages = Math.ceil(total.toDouble() / perPage).toInt().coerceAtLeast(1),
        )
    }

    private fun normalize(row: JsonObject, fallbackCategory: Long): Db.VodItem = Db.VodItem(
        categoryId = row.long("category_id").takeIf { it > 0 } ?: fallbackCategory,
        portalId = row.long("id"),
        name = row.str("name").orEmpty(),
        description = row.str("description"),
        year = row.str("year")?.toIntOrNull(),
        director = row.str("director"),
        actors = row.str("actors"),
        genres = row.str("genres_str"),
        rating = row.double("rating_imdb").takeIf { it > 0 },
        isSeries = row.truthy("is_series"),
        posterUri = row.str("screenshot_uri"),
        addedAt = row.str("added")?.let(::parseTime),
    )

    /** Resolve a movie/series episode to a playable file. */
    private suspend fun firstFile(
        category: String, movieId: Long, seasonId: Long? = null, episodeId: Long? = null,
    ): Playable? {
        // Takes the first row with a non-blank id, or returns null when there is none.
        val file = list(category, movieId, seasonId, episodeId)
            .firstOrNull { !it.str("id").isNullOrBlank() } ?: return null
        val fileId = file.long("id")
        // Builds a vod command from the file id (for example, 42 gives "/media/file_42.mpg"),
        // which resolve later passes to createLink.
        return Playable(StreamRef("vod", "/media/file_$fileId.mpg"), fileId)
    }

    private suspend fun list(
        category: String, movieId: Long, seasonId: Long? = null, episodeId: Long? = null,
    ): List<JsonObject> =
        Portal.call(
            "vod", "get_ordered_list",
            mapOf(
                "category" to category, "p" to 1,
                "movie_id" to movieId, "season_id" to seasonId, "episode_id" to episodeId,
            ),
        ).rows()

    /**
     * Parsed in the JVM default time zone; malformed text gives null instead of throwing.
     */
    private fun parseTime(value: String): Long? = runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .parse(value)?.time
    }.getOrNull()

    /**
     * Matches anywhere in the title, so any title containing either word counts as series.
     */
    private val SERIES_TITLE = Regex("SERIES|SERIAL", RegexOption.IGNORE_CASE)
}
