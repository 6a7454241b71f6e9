// A stand-in for the IPTV servers the app talks to (Xtream Codes, Stalker portal, M3U playlist),
// which can't be had here. This file: the Stalker (MAC set-top-box) portal API, typed in Settings as
// http://127.0.0.1:PORT/stalker_portal/c/ and called as GET /stalker_portal/server/load.php?type=…&action=…,
// answering {"js": …}. Any MAC is accepted; a call without a Bearer token from handshake is refused.
package iptvstub

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Sessions, play tokens and watch positions live only in these maps for the life of the process,
 * whereas a real Stalker portal keeps them in its database.
 */
class Stalker(private val cat: Catalogue) {
    /** Bearer token from handshake → the MAC it was issued to. */
    private val sessions = ConcurrentHashMap<String, String>()
    /** play_token from create_link → "live/<channel id>" or "vod/<file id>". */
    private val playTokens = ConcurrentHashMap<String, String>()
    /** "mac|video_id|series" → seconds, from set_not_ended. */
    private val positions = ConcurrentHashMap<String, Long>()

    fun allows(playToken: String?, target: String) = playToken != null && playTokens[playToken] == target

    fun load(r: Req): Reply {
        val type = r.query["type"].orEmpty()
        val action = r.query["action"].orEmpty()
        val bearer = r.headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val mac = r.cookie("mac") ?: r.query["mac"] ?: bearer?.let { sessions[it] } ?: ""
        if (type == "stb" && action == "handshake") {
            return answer(mapOf("token" to token().also { sessions[it] = mac }), " [new session for $mac]")
        }
        if (bearer == null || !sessions.containsKey(bearer)) return text(200, "Authorization failed.")
        return when ("$type/$action") {
            "stb/get_profile" -> answer(mapOf("id" to 1, "mac" to mac))
            "itv/get_genres" -> answer(cat.genres.mapIndexed { i, g ->
                mapOf("id" to g.id, "title" to g.title, "number" to i + 1, "censored" to if (g.censored) 1 else 0)
            })
            "itv/get_all_channels" -> answer(mapOf(
                "total_items" to cat.channels.size, "max_page_items" to cat.channels.size, "cur_page" to 0,
                "data" to cat.channels.map {
                    mapOf(
                        "id" to it.id, "number" to it.id, "name" to it.name,
                        "cmd" to "ffmpeg ${r.base}/live/stalker/${it.id}.m3u8", "tv_genre_id" to it.genre.id,
                        "censored" to if (it.censored) 1 else 0,
                    )
                },
            ))
            "vod/get_categories" -> answer(listOf(mapOf("id" to "*", "title" to "All", "censored" to 0)) + cat.categories.map {
                mapOf("id" to it.id.toString(), "title" to it.title, "censored" to if (it.censored) 1 else 0)
            })
            "vod/get_ordered_list" -> orderedList(r, mac)
            "itv/create_link", "vod/create_link" -> {
                val cmd = r.query["cmd"].orEmpty()
                val target = if (type == "itv") {
                    LIVE.find(cmd)?.groupValues?.get(1)?.toLong()?.takeIf { cat.channel(it) != null }
                        ?.let { "live/stalker/$it.m3u8" to "live/$it" }
                } else {
                    FILE.find(cmd)?.groupValues?.get(1)?.toLong()?.takeIf { it in cat.fileIds }
                        ?.let { "vod/stalker/$it.mp4" to "vod/$it" }
                }
                answer(mapOf("cmd" to (target?.let { (path, key) ->
                    "ffmpeg ${r.base}/$path?play_token=${token().also { playTokens[it] = key }}"
                } ?: "")))
            }
            "vod/set_not_ended" -> {
                val key = "$mac|${r.long("video_id")}|${r.long("series")}"
                positions[key] = r.long("end_time")
                answer(true, " [position kept: mac=$mac video=${r.long("video_id")} series=${r.long("series")} " +
                    "file=${r.long("file_id")} end_time=${r.long("end_time")}s]")
            }
            else -> answer(null, " [no such action]")
        }
    }

    /**
     * By movie_id: a movie's files, a series' seasons (season_id 0), a season's episodes, or an
     * episode's files. Otherwise a page of 14 titles of a category ("*": all but censored ones),
     * filtered by search, newest first.
     */
    private fun orderedList(r: Req, mac: String): Reply {
        val movieId = r.long("movie_id")
        if (movieId > 0) {
            val v = cat.video(movieId)
            val season = v?.seasons?.firstOrNull { it.id == r.long("season_id") }
            val episodeId = r.long("episode_id")
            val rows: List<Map<String, Any?>> = when {
                v == null -> emptyList()
                !v.series -> listOf(mapOf("id" to v.fileId, "name" to v.name, "end_time" to positions["$mac|${v.id}|0"]))
                r.long("season_id") <= 0 -> v.seasons.map {
                    mapOf("id" to it.id, "season_number" to it.number, "name" to "Season ${it.number}", "is_season" to 1, "video_id" to v.id)
                }
                season == null -> emptyList()
                episodeId <= 0 -> season.episodes.map {
                    mapOf(
                        "id" to it.id, "series_number" to it.number, "name" to it.title, "is_episode" to 1,
                        "duration" to it.duration, "end_time" to positions["$mac|${v.id}|${it.number}"],
                    )
                }
                else -> season.episodes.filter { it.id == episodeId }.map { mapOf("id" to it.fileId, "name" to it.title) }
            }
            return answer(mapOf("total_items" to rows.size, "max_page_items" to PAGE, "data" to rows))
        }
        val category = r.query["category"]?.takeIf { it.isNotBlank() } ?: "*"
        val search = r.query["search"].orEmpty().trim()
        val all = cat.videos
            .filter { if (category == "*") !it.category.censored else it.category.id.toString() == category }
            .filter { it.name.contains(search, ignoreCase = true) }
            .let { list -> if (r.query["sortby"] == "name") list.sortedBy { it.name } else list.sortedByDescending { it.added } }
        val page = r.long("p").toInt().coerceAtLeast(1)
        return answer(mapOf(
            "total_items" to all.size, "max_page_items" to PAGE, "cur_page" to page, "selected_item" to 0,
            "data" to all.drop((page - 1) * PAGE).take(PAGE).map { v ->
                mapOf(
                    "id" to v.id.toString(), "name" to v.name, "description" to v.plot, "year" to v.year.toString(),
                    "director" to v.director, "actors" to v.cast, "genres_str" to v.genre,
                    "rating_imdb" to v.rating.toString(), "is_series" to if (v.series) 1 else 0,
                    "screenshot_uri" to "/stalker_portal/screenshots/${v.id}.png",
                    "added" to Catalogue.DATE.format(Instant.ofEpochSecond(v.added)),
                    "category_id" to v.category.id.toString(), "time" to v.duration / 60,
                    "end_time" to if (v.series) null else positions["$mac|${v.id}|0"],
                )
            },
        ))
    }

    private fun answer(payload: Any?, note: String = "") = json(mapOf("js" to (payload ?: emptyList<Any>())), note)

    private companion object {
        const val PAGE = 14
        val LIVE = Regex("/live/stalker/(\\d+)\\.m3u8")
        val FILE = Regex("file_(\\d+)\\.mpg")
    }
}
