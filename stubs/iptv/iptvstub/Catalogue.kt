// A stand-in for the IPTV servers the app talks to (Xtream Codes, Stalker portal, M3U playlist),
// which can't be had here. This file: the one catalogue all three APIs serve, read from
// stubs/iptv/catalogue.json.
package iptvstub

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class Genre(val id: String, val title: String, val censored: Boolean)

class Channel(val id: Long, val name: String, val genre: Genre, val censored: Boolean) {
    val adult get() = censored || genre.censored
}

class Category(val id: Long, val title: String, val series: Boolean, val censored: Boolean)

class Episode(val id: Long, val number: Int, val title: String, val duration: Int) {
    val fileId get() = id * 10 + 2
}

class Season(val id: Long, val number: Int, val episodes: List<Episode>)

/** A movie, or a series when its category is a series one. [added] is in epoch seconds. */
class Video(
    val id: Long, val category: Category, val name: String, val year: Int, val plot: String,
    val director: String, val cast: String, val genre: String, val rating: Double, val added: Long,
    val duration: Int, val seasons: List<Season>,
) {
    val series get() = category.series
    val fileId get() = id * 10 + 1
}

class Catalogue(
    val username: String, val password: String, val genres: List<Genre>, val channels: List<Channel>,
    val categories: List<Category>, val videos: List<Video>,
) {
    private val byId = videos.associateBy { it.id }
    /** Episode id → (series, season, episode). */
    val episodes = videos.flatMap { v -> v.seasons.flatMap { s -> s.episodes.map { Triple(v, s, it) } } }
        .associateBy { it.third.id }
    /** Every playable file id (movies' and episodes'). */
    val fileIds = videos.filter { !it.series }.map { it.fileId }.toSet() + episodes.values.map { it.third.fileId }

    fun video(id: Long): Video? = byId[id]
    fun channel(id: Long): Channel? = channels.firstOrNull { it.id == id }

    companion object {
        val DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

        fun load(file: File): Catalogue {
            val root = Json.parseToJsonElement(file.readText()).jsonObject
            // Relative dates count back from the current hour, so they stay put while the server runs.
            val now = System.currentTimeMillis() / 3_600_000 * 3600
            fun added(v: JsonElement?): Long = (v as? JsonPrimitive)?.let {
                if (it.isString) LocalDateTime.parse(it.content, DATE).atZone(ZoneId.systemDefault()).toEpochSecond()
                else now - (it.content.toLongOrNull() ?: 0) * 86_400
            } ?: now

            val genres = mutableListOf<Genre>()
            val channels = mutableListOf<Channel>()
            root.list("live").map { it.jsonObject }.forEach { g ->
                val genre = Genre(g.s("id"), g.s("title"), g.flag("censored")).also { genres += it }
                g.list("channels").forEach { c ->
                    val o = c as? JsonObject
                    channels += Channel(channels.size + 1L, o?.s("name") ?: (c as JsonPrimitive).content, genre, o?.flag("censored") == true)
                }
            }

            val categories = mutableListOf<Category>()
            val videos = mutableListOf<Video>()
            for ((key, series) in listOf("movie_categories" to false, "series_categories" to true)) {
                root.list(key).map { it.jsonObject }.forEach { c ->
                    val cat = Category(c.l("id"), c.s("title"), series, c.flag("censored")).also { categories += it }
                    val entries = c.list(if (series) "series" else "movies").map { it.jsonObject } +
                        ((c["generated"] as? JsonObject)?.let(::generate) ?: emptyList())
                    entries.forEach { o ->
                        val id = o.l("id")
                        val seasons = o.list("seasons").mapIndexed { si, s ->
                            val seasonId = id * 100 + si + 1
                            Season(seasonId, si + 1, s.jsonArray.mapIndexed { ei, e ->
                                Episode(seasonId * 100 + ei + 1, ei + 1, e.jsonObject.s("title"), e.jsonObject.l("duration").toInt())
                            })
                        }
                        videos += Video(
                            id, cat, o.s("name"), o.l("year").toInt(), o.s("plot"), o.s("director"), o.s("cast"),
                            o.s("genre"), o.s("rating").toDoubleOrNull() ?: 0.0, added(o["added"]),
                            o.l("duration").toInt().takeIf { it > 0 } ?: seasons.sumOf { s -> s.episodes.sumOf { it.duration } },
                            seasons,
                        )
                    }
                }
            }
            val xtream = root["xtream"]!!.jsonObject
            return Catalogue(xtream.s("username"), xtream.s("password"), genres, channels, categories, videos)
        }

        /** Expands a "generated" block into movie entries: names from two word lists, the rest cycled. */
        private fun generate(g: JsonObject): List<JsonObject> {
            val first = g.list("first").map { it.str() }
            val second = g.list("second").map { it.str() }
            val directors = g.list("directors").map { it.str() }
            val cast = g.list("cast").map { it.str() }
            val (y0, y1) = g.list("years").map { it.str().toInt() }
            return (0 until g.l("count").toInt()).map { i ->
                val name = "The ${first[i % first.size]} ${second[i / first.size % second.size]}"
                val year = y0 + i * 7 % (y1 - y0 + 1)
                buildJsonObject {
                    put("id", g.l("first_id") + i)
                    put("name", name)
                    put("year", year)
                    put("plot", g.s("plot").format(name, year))
                    put("director", directors[i % directors.size])
                    put("cast", "${cast[i % cast.size]}, ${cast[(i + 3) % cast.size]}")
                    put("genre", g.s("genre"))
                    put("rating", (55 + i * 13 % 35) / 10.0)
                    put("duration", g.l("duration") + i * 60)
                    put("added", g.l("added") + i)
                }
            }
        }
    }
}

private fun JsonElement.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.s(key: String): String = this[key]?.str() ?: ""
private fun JsonObject.l(key: String): Long = s(key).toDoubleOrNull()?.toLong() ?: 0L
private fun JsonObject.flag(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true
private fun JsonObject.list(key: String): List<JsonElement> = this[key] as? JsonArray ?: emptyList()
