/*
 * Talks to an Xtream Codes server through one JSON endpoint and turns its replies into the app's
 * genres, channels, categories, items, seasons, episodes and playback URLs. Every request goes
 * through api, which rebuilds the server root from Settings on each call and adds the username and
 * password. Until check has run, allowsHls stays true, so live streams resolve as HLS. Movie and
 * series listings are cached per category for ten minutes, and series info only for the last
 * series asked; reset clears both caches. Movie and series category ids share one id space: encode
 * doubles the raw id and adds one for series, and listing halves it back.
 */
package lantern.tv.data

import android.util.Log
import java.net.URLEncoder
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * A server that answers the Xtream Codes API. One /player_api.php URL carries
 * the whole library: `action` picks the listing, stream ids become playback
 * URLs.
 */
object XtreamProvider : Provider {

    private const val TAG = "LanternXtream"
    /**
     * Page size for categoryPage; 100 items make ceil(100 / 42) = 3 pages.
     */
    private const val PER_PAGE = 42
    private const val LIST_TTL_MS = 10 * 60 * 1000L

    override val userAgent = "VLC/3.0.20 LibVLC/3.0.20"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Set by check and read only by resolve for live streams.
     */
    private var allowsHls = true
    /**
     * Keyed by encoded category id; the value pairs the fetch time in milliseconds with the
     * already sorted items.
     */
    private val listings = mutableMapOf<Long, Pair<Long, List<Db.VodItem>>>()
    /**
     * Holds one series only, so moving to another series fetches again.
     */
    private var seriesInfo: Pair<Long, JsonObject>? = null

    /**
     * allowsHls is left as it is; only the cached listings and series info are dropped.
     */
    override suspend fun reset() {
        listings.clear()
        seriesInfo = null
    }

    override suspend fun check() {
        // With no action the endpoint answers with account details, which is the only call that
        // needs no listing.
        val reply = api()
        val root = reply as? JsonObject
            ?: throw Portal.PortalException("That server didn't answer like an Xtream Codes server")
        val user = root["user_info"] as? JsonObject
        // A reply without user_info also fails here, because the null-safe call compares null with
        // "1".
        if (user?.str("auth") != "1") {
            throw Portal.PortalException("The server rejected that username and password")
        }
        val status = user.str("status")
        // A missing status passes; any other status that isn't "Active", ignoring case, fails.
        if (status != null && !status.equals("Active", ignoreCase = true)) {
            throw Portal.PortalException("The account is not active (status: $status)")
        }
        val formats = (user["allowed_output_formats"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
        // A missing or empty format list counts as allowing HLS.
        allowsHls = formats.isNullOrEmpty() || "m3u8" in formats
    }

    override suspend fun fetchLive(): LiveCatalog {
        val genres = api("get_live_categories").rows().mapIndexed { index, r ->
            Db.Genre(r.str("category_id") ?: "", r.str("category_name") ?: "", index, false)
        }
        // Position in the server's list gives the genre order index, and the fallback channel
        // number is that position plus one when num is zero or less.
        val channels = api("get_live_streams").rows().mapIndexed { index, r ->
            Db.Channel(
                portalId = r.long("stream_id"),
                number = r.int("num").takeIf { it > 0 } ?: (index + 1),
                name = r.str("name") ?: "",
                cmd = r.str("stream_id") ?: "",
                genreId = r.str("category_id") ?: "",
                censored = r.truthy("is_adult"),
            )
        }
        return LiveCatalog(genres, channels)
    }

    override suspend fun fetchCategories(): List<Db.Category> {
        // A movie category 7 becomes 14, and a series category 7 becomes 15.
        val movies = api("get_vod_categories").rows().map {
            Db.Category(encode(it.long("category_id"), false), it.str("category_name") ?: "", false, 0L)
        }
        val shows = api("get_series_categories").rows().map {
            Db.Category(encode(it.long("category_id"), true), it.str("category_name") ?: "", true, 0L)
        }
        return movies + shows
    }

    override suspend fun categoryPage(category: Db.Category, page: Int): CatalogPage {
        val all = listing(category)
        // Pages start at 1. For 100 items, page 3 covers 84 to 100, and page 5 is clamped to an
        // empty slice. An empty listing still reports one page.
        val from = ((page - 1) * PER_PAGE).coerceAtMost(all.size)
        val to = (from + PER_PAGE).coerceAtMost(all.size)
        return CatalogPage(all.subList(from, to), maxOf(ceil(all.size / PER_PAGE.toDouble()).toInt(), 1))
    }

    /**
     * Searches the local database over the given categories, up to 60 results, without asking the
     * server.
     */
    override suspend fun search(query: String, categories: List<Db.Category>): List<Db.VodItem> =
        Db.searchItems(query, categories.map { it.portalId }, 60)

    override suspend fun enrich(item: Db.VodItem): Db.VodItem {
        // Only movies get an info call. Series details stay as the panel gave
        // them in the listing.
        if (item.isSeries || !item.description.isNullOrBlank()) return item
        val reply = api("get_vod_info", "vod_id" to item.portalId)
        // A reply without an info object leaves the item unchanged.
        val info = (reply as? JsonObject)?.get("info") as? JsonObject ?: return item
        return item.copy(
            description = info.str("plot") ?: info.str("description"),
            director = info.str("director"),
            actors = info.str("cast") ?: info.str("actors"),
            genres = info.str("genre"),
            year = item.year ?: info.str("releasedate")?.take(4)?.toIntOrNull(),
        )
    }

    override suspend fun movieFile(item: Db.VodItem): Playable? {
        // Only movie listings fill cmd, as "id.extension", so items without it can't play.
        val id = item.cmd ?: return null
        return Playable(StreamRef("vod", id), item.portalId)
    }

    override suspend fun seasons(item: Db.VodItem): List<SeasonRef> =
        episodeMap(item).keys.mapNotNull(String::toIntOrNull).sorted()
            .map { SeasonRef(it.toLong(), it, "Season $it") }

    override suspend fun episodes(item: Db.VodItem, seasonId: Long): List<EpisodeRef> {
        val season = episodeMap(item)[seasonId.toString()].orEmpty()
        return season.map {
            // Seconds become whole minutes, so 2700 gives 45. Zero or missing durations give null.
            val secs = (it["info"] as? JsonObject)?.long("duration_secs")?.takeIf { s -> s > 0 }
            EpisodeRef(it.long("id"), it.int("episode_num"), it.str("title") ?: "", secs?.let { s -> (s / 60).toInt() })
        }
    }

    override suspend fun episodeFile(item: Db.VodItem, seasonId: Long, episodeId: Long): Playable? {
        val row = episodeMap(item)[seasonId.toString()]?.firstOrNull { it.long("id") == episodeId }
            ?: return null
        // Episode 123 with no extension yields the path part "123.mp4".
        val ext = row.str("container_extension").orEmpty().ifBlank { "mp4" }
        return Playable(StreamRef("episode", "$episodeId.$ext"), episodeId)
    }

    override suspend fun resolve(stream: StreamRef): ResolvedStream? {
        // Returns null when the saved server URL can't be parsed.
        val base = baseUrl() ?: return null
        val user = segment(Settings.username)
        val pass = segment(Settings.password)
        // Episodes play from the series path, and any type other than live or episode plays from
        // the movie path.
        return when (stream.type) {
            "live" ->
                if (allowsHls) ResolvedStream("$base/live/$user/$pass/${stream.cmd}.m3u8", hls = true)
                else ResolvedStream("$base/live/$user/$pass/${stream.cmd}.ts", hls = false)
            "episode" -> file("$base/series/$user/$pass/${stream.cmd}")
            else -> file("$base/movie/$user/$pass/${stream.cmd}")
        }
    }

    /**
     * HLS is judged only by the file extension.
     */
    private fun file(url: String) = ResolvedStream(url, hls = url.endsWith(".m3u8"))

    private suspend fun listing(category: Db.Category): List<Db.VodItem> {
        // A cache entry younger than ten minutes is reused without a request.
        listings[category.portalId]?.let { (at, items) ->
            if (System.currentTimeMillis() - at < LIST_TTL_MS) return items
        }
        // Integer division drops the series bit, so 15 and 14 both give 7.
        val raw = category.portalId / 2
        val items = if (category.isSeries) {
            api("get_series", "category_id" to raw).rows().map {
                Db.VodItem(
                    categoryId = category.portalId,
                    portalId = it.long("series_id"),
                    name = it.str("name") ?: "",
                    description = it.str("plot"),
                    year = it.str("releaseDate")?.take(4)?.toIntOrNull(),
                    director = it.str("director"),
                    actors = it.str("cast"),
                    genres = it.str("genre"),
                    rating = it.double("rating").takeIf { r -> r > 0.0 },
                    isSeries = true,
                    posterUri = it.str("cover"),
                    addedAt = it.long("last_modified").takeIf { t -> t > 0 }?.times(1000),
                )
            }
        } else {
            api("get_vod_streams", "category_id" to raw).rows().map {
                Db.VodItem(
                    categoryId = category.portalId,
                    portalId = it.long("stream_id"),
                    name = it.str("name") ?: "",
                    description = null,
                    year = it.str("year")?.toIntOrNull(),
                    director = null, actors = null, genres = null,
                    rating = it.double("rating").takeIf { r -> r > 0.0 },
                    isSeries = false,
                    posterUri = it.str("stream_icon"),
                    addedAt = it.long("added").takeIf { t -> t > 0 }?.times(1000),
                    cmd = "${it.long("stream_id")}." + (it.str("container_extension").orEmpty().ifBlank { "mp4" }),
                )
            }
        }
        // Newest first; items without a date go last.
        val sorted = items.sortedByDescending { it.addedAt ?: 0L }
        // Stored with the fetch time, so the next call within the TTL skips the server.
        listings[category.portalId] = System.currentTimeMillis() to sorted
        return sorted
    }

    private suspend fun episodeMap(item: Db.VodItem): Map<String, List<JsonObject>> {
        // The cache is reused only for the same series id. A reply that isn't an object is cached
        // as an empty object, so that series shows no seasons until another series replaces it or
        // reset clears it.
        val info = seriesInfo?.takeIf { it.first == item.portalId }?.second
            ?: (api("get_series_info", "series_id" to item.portalId) as? JsonObject ?: JsonObject(emptyMap()))
                .also { seriesInfo = item.portalId to it }
        // Panels vary here: either a map of season number to list, or an
        // array of lists whose first entry names its season.
        return when (val episodes = info["episodes"]) {
            is JsonObject -> episodes.mapValues { (_, v) ->
                (v as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
            }
            is JsonArray -> episodes.mapIndexedNotNull { index, season ->
                val list = (season as? JsonArray)?.filterIsInstance<JsonObject>() ?: return@mapIndexedNotNull null
                // An empty inner array falls back to its position plus one as its season number.
                val number = list.firstOrNull()?.str("season") ?: (index + 1).toString()
                number to list
            }.toMap()
            else -> emptyMap()
        }
    }

    /**
     * URLEncoder writes spaces as "+", which is swapped for "%20" for path segments, so "a b"
     * becomes "a%20b".
     */
    private fun segment(value: String) =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * The server root, with a trailing /player_api.php, /get.php or /c path
     * taken off.
     */
    private fun baseUrl(): String? {
        // Input without a scheme gets http. Because the check only tests the prefix "http", https
        // input is kept as it is.
        val raw = Settings.portalUrl.trim().let { if (it.startsWith("http")) it else "http://$it" }
        val url = raw.toHttpUrlOrNull() ?: return null
        val path = url.encodedPath.removeSuffix("/")
            .removeSuffix("/player_api.php")
            .removeSuffix("/get.php")
            .removeSuffix("/c")
            .trimEnd('/')
        // The port is written only when it isn't the scheme's default, so port 80 on http is left
        // out.
        val port = if (url.port != HttpUrl.defaultPort(url.scheme)) ":${url.port}" else ""
        return "${url.scheme}://${url.host}$port$path"
    }

    private suspend fun api(action: String? = null, vararg params: Pair<String, Any>): JsonElement =
        withContext(Dispatchers.IO) {
            val base = baseUrl() ?: throw Portal.PortalException("That server URL isn't valid")
            val url = "$base/player_api.php".toHttpUrlOrNull()
                ?: throw Portal.PortalException("That server URL isn't valid")
            val built = url.newBuilder()
                .addQueryParameter("username", Settings.username)
                .addQueryParameter("password", Settings.password)
            action?.let { built.addQueryParameter("action", it) }
            // Extra values are sent as text, so Long ids go out as decimal numbers.
            params.forEach { (k, v) -> built.addQueryParameter(k, v.toString()) }
            val request = Request.Builder().url(built.build()).header("User-Agent", userAgent).build()

            // A blocking call, kept off the caller's thread by the IO dispatcher. The body is read
            // before the status check, and use closes the response on every path.
            Portal.http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Calls without an action are logged as "login".
                    Log.i(TAG, "HTTP ${response.code} for ${action ?: "login"}")
                    throw Portal.PortalException("The server answered HTTP ${response.code}")
                }
                // Any parse failure is rethrown as a PortalException, so callers see one exception
                // type.
                runCatching { json.parseToJsonElement(body) }
                    .getOrElse {
                        throw Portal.PortalException("The server's answer wasn't readable")
                    }
            }
        }

    /**
     * Inverse of the halving in listing; the low bit marks series.
     */
    private fun encode(raw: Long, series: Boolean) = raw * 2 + if (series) 1 else 0
}
