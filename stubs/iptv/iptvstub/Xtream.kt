// A stand-in for the IPTV servers the app talks to (Xtream Codes, Stalker portal, M3U playlist),
// which can't be had here. This file: the Xtream Codes API, GET /player_api.php?username=…&password=…[&action=…],
// as XtreamProvider calls it. Its stream URLs are /live|movie|series/<user>/<pass>/<id>.<ext>.
package iptvstub

import java.util.TimeZone

class Xtream(private val cat: Catalogue) {
    /**
     * Taken once at construction, this start time is reported as every live stream's added and the
     * account's created_at, where a real Xtream Codes panel keeps separate times for each stream
     * and each account.
     */
    private val started = System.currentTimeMillis() / 1000

    /**
     * Only the single username and password pair held by cat passes, where a real Xtream Codes
     * panel checks against each of its accounts.
     */
    fun allows(username: String, password: String) = username == cat.username && password == cat.password

    fun api(r: Req): Reply {
        if (!allows(r.query["username"].orEmpty(), r.query["password"].orEmpty())) {
            return json(mapOf("user_info" to mapOf("auth" to 0)), " [rejected credentials]")
        }
        val categoryId = r.query["category_id"]?.takeIf { it.isNotBlank() }
        return json(when (r.query["action"].orEmpty()) {
            "" -> login(r)
            "get_live_categories" -> cat.genres.map { mapOf("category_id" to it.id, "category_name" to it.title, "parent_id" to 0) }
            "get_vod_categories" -> categories(false)
            "get_series_categories" -> categories(true)
            "get_live_streams" -> cat.channels.filter { categoryId == null || it.genre.id == categoryId }.map {
                mapOf(
                    "num" to it.id, "name" to it.name, "stream_type" to "live", "stream_id" to it.id,
                    "stream_icon" to "${r.base}/images/c${it.id}.png", "epg_channel_id" to "ch${it.id}",
                    "added" to started.toString(), "is_adult" to if (it.adult) "1" else "0",
                    "category_id" to it.genre.id, "tv_archive" to 0,
                )
            }
            "get_vod_streams" -> videos(false, categoryId).mapIndexed { i, v ->
                mapOf(
                    "num" to i + 1, "name" to v.name, "stream_type" to "movie", "stream_id" to v.id,
                    "stream_icon" to "${r.base}/images/v${v.id}.png", "rating" to v.rating.toString(),
                    "rating_5based" to v.rating / 2, "added" to v.added.toString(), "year" to v.year.toString(),
                    "is_adult" to if (v.category.censored) "1" else "0", "category_id" to v.category.id.toString(),
                    "container_extension" to "mp4",
                )
            }
            "get_series" -> videos(true, categoryId).mapIndexed { i, v -> seriesInfo(r, v) + ("num" to i + 1) }
            "get_vod_info" -> cat.video(r.long("vod_id"))?.takeIf { !it.series }?.let { v ->
                mapOf(
                    "info" to mapOf(
                        "name" to v.name, "o_name" to v.name, "movie_image" to "${r.base}/images/v${v.id}.png",
                        "cover_big" to "${r.base}/images/v${v.id}.png", "releasedate" to "${v.year}-01-01",
                        "plot" to v.plot, "description" to v.plot, "director" to v.director, "cast" to v.cast,
                        "actors" to v.cast, "genre" to v.genre, "rating" to v.rating.toString(),
                        "duration_secs" to v.duration, "duration" to clock(v.duration),
                    ),
                    "movie_data" to mapOf(
                        "stream_id" to v.id, "name" to v.name, "added" to v.added.toString(),
                        "category_id" to v.category.id.toString(), "container_extension" to "mp4",
                    ),
                )
            } ?: mapOf("info" to emptyList<Any>(), "movie_data" to emptyList<Any>())
            "get_series_info" -> cat.video(r.long("series_id"))?.takeIf { it.series }?.let { v ->
                mapOf(
                    "seasons" to v.seasons.map {
                        mapOf(
                            "season_number" to it.number, "name" to "Season ${it.number}",
                            "episode_count" to it.episodes.size, "cover" to "${r.base}/images/v${v.id}.png",
                        )
                    },
                    "info" to seriesInfo(r, v),
                    "episodes" to v.seasons.associate { s ->
                        s.number.toString() to s.episodes.map { e ->
                            mapOf(
                                "id" to e.id.toString(), "episode_num" to e.number, "title" to e.title,
                                "container_extension" to "mp4", "season" to s.number, "added" to v.added.toString(),
                                "info" to mapOf("duration_secs" to e.duration, "duration" to clock(e.duration)),
                            )
                        }
                    },
                )
            } ?: mapOf("seasons" to emptyList<Any>(), "info" to emptyList<Any>(), "episodes" to emptyList<Any>())
            else -> emptyList<Any>()
        })
    }

    /**
     * Most account fields are fixed here: active_cons is always "0", max_connections is "1", and
     * exp_date lies 365 days after the call, so it moves forward with every login, while a real
     * panel reports the account's own stored values.
     */
    private fun login(r: Req): Map<String, Any> {
        val now = System.currentTimeMillis() / 1000
        return mapOf(
            "user_info" to mapOf(
                "username" to cat.username, "password" to cat.password, "message" to "", "auth" to 1,
                "status" to "Active", "exp_date" to (now + 365 * 86_400L).toString(), "is_trial" to "0",
                "active_cons" to "0", "created_at" to started.toString(), "max_connections" to "1",
                "allowed_output_formats" to listOf("m3u8", "ts"),
            ),
            "server_info" to mapOf(
                "url" to r.base.substringAfter("//").substringBefore(':'),
                "port" to r.base.substringAfterLast(':'), "server_protocol" to "http",
                "timezone" to TimeZone.getDefault().id, "timestamp_now" to now,
            ),
        )
    }

    private fun categories(series: Boolean) = cat.categories.filter { it.series == series }
        .map { mapOf("category_id" to it.id.toString(), "category_name" to it.title, "parent_id" to 0) }

    private fun videos(series: Boolean, categoryId: String?) =
        cat.videos.filter { it.series == series && (categoryId == null || it.category.id.toString() == categoryId) }

    private fun seriesInfo(r: Req, v: Video) = mapOf(
        "series_id" to v.id, "name" to v.name, "cover" to "${r.base}/images/v${v.id}.png", "plot" to v.plot,
        "cast" to v.cast, "director" to v.director, "genre" to v.genre, "releaseDate" to "${v.year}-01-01",
        "last_modified" to v.added.toString(), "rating" to v.rating.toString(), "rating_5based" to v.rating / 2,
        "category_id" to v.category.id.toString(),
        "episode_run_time" to (v.seasons.flatMap { it.episodes }.map { it.duration }.average() / 60).toInt().toString(),
    )

    private fun clock(secs: Int) = "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60)
}
