// A stand-in for the IPTV servers the app talks to (Xtream Codes, Stalker portal, M3U playlist),
// which can't be had here. It serves all three APIs on 127.0.0.1 from stubs/iptv/catalogue.json,
// plus the stream, file and poster URLs it hands out. This file: the HTTP server, the M3U playlist,
// the media answers and main.
package iptvstub

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One request: decoded path and query, headers, and the base URL the client reached us by. */
class Req(val path: String, val query: Map<String, String>, val headers: Headers, val base: String) {
    fun long(key: String): Long = query[key]?.toDoubleOrNull()?.toLong() ?: 0L
    fun cookie(name: String): String? = headers["Cookie"].orEmpty().flatMap { it.split(';') }
        .map { it.trim() }.firstOrNull { it.startsWith("$name=") }
        ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}

class Reply(val status: Int, val type: String, val body: ByteArray, val note: String = "")

fun text(status: Int, body: String) = Reply(status, "text/plain; charset=utf-8", body.toByteArray())

/** Kotlin values (maps, lists, strings, numbers, booleans, JsonElements) to JSON; null map values are left out. */
fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

fun json(v: Any?, note: String = "") = Reply(200, "application/json", js(v).toString().toByteArray(), note)

fun token(): String = UUID.randomUUID().toString().replace("-", "")

object IptvServer {
    fun start(port: Int = 0, catalogue: File = File("stubs/iptv/catalogue.json")): HttpServer {
        System.setProperty("java.awt.headless", "true")
        val cat = Catalogue.load(catalogue)
        val xtream = Xtream(cat)
        val stalker = Stalker(cat)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it, "iptvstub").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val reply = runCatching {
                val req = request(ex, server.address.port)
                when {
                    req.path == "/player_api.php" -> xtream.api(req)
                    req.path == "/stalker_portal/server/load.php" -> stalker.load(req)
                    req.path == "/playlist.m3u" ->
                        Reply(200, "audio/x-mpegurl", playlist(cat, req.base).toByteArray())
                    req.path.endsWith(".png") -> poster(cat, req.path)
                    else -> media(cat, req, xtream, stalker)
                }
            }.getOrElse { text(500, "Error: $it") }
            ex.responseHeaders.set("Content-Type", reply.type)
            val head = ex.requestMethod == "HEAD" || reply.body.isEmpty()
            ex.sendResponseHeaders(reply.status, if (head) -1 else reply.body.size.toLong())
            if (!head) ex.responseBody.write(reply.body)
            ex.close()
            println("${LocalTime.now().format(CLOCK)} ${ex.requestMethod} ${ex.requestURI} -> ${reply.status} " +
                "${reply.type.substringBefore(';')} ${reply.body.size}B${reply.note}")
        }
        server.start()
        return server
    }

    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss")

    private fun request(ex: HttpExchange, port: Int): Req {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
        return Req(ex.requestURI.path, query, ex.requestHeaders, "http://$host")
    }

    /** The M3U playlist: every channel in its genre's group, then movies and episodes (newest first) as .mp4 entries. */
    fun playlist(cat: Catalogue, base: String): String = buildString {
        appendLine("#EXTM3U")
        fun entry(id: String, name: String, logo: String, group: String, title: String, url: String) {
            appendLine("#EXTINF:-1 ${if (id.isEmpty()) "" else "tvg-id=\"$id\" "}tvg-name=\"$name\" tvg-logo=\"$base/images/$logo.png\" group-title=\"$group\",$title")
            appendLine(url)
        }
        cat.channels.forEach { entry("ch${it.id}", it.name, "c${it.id}", it.genre.title, it.name, "$base/live/m3u/${it.id}.m3u8") }
        cat.videos.sortedByDescending { it.added }.forEach { v ->
            if (!v.series) entry("", v.name, "v${v.id}", v.category.title, "${v.name} (${v.year})", "$base/movie/m3u/${v.id}.mp4")
            else v.seasons.forEach { s ->
                s.episodes.forEach { e ->
                    val name = "%s S%02d E%02d".format(v.name, s.number, e.number)
                    entry("", name, "v${v.id}", v.category.title, "$name - ${e.title}", "$base/series/m3u/${e.id}.mp4")
                }
            }
        }
    }

    /** /images/c<channel>.png, /images/v<video>.png and /stalker_portal/screenshots/<video>.png: a solid-colour PNG. */
    private fun poster(cat: Catalogue, path: String): Reply {
        val name = path.substringAfterLast('/').removeSuffix(".png")
        val known = when {
            path.startsWith("/images/c") -> cat.channel(name.drop(1).toLongOrNull() ?: 0L) != null
            path.startsWith("/images/v") -> cat.video(name.drop(1).toLongOrNull() ?: 0L) != null
            path.startsWith("/stalker_portal/screenshots/") -> cat.video(name.toLongOrNull() ?: 0L) != null
            else -> false
        }
        if (!known) return text(404, "No such image")
        // Posters are one flat colour picked from the path's hash rather than artwork, so a given
        // path always gets the same colour, unlike a real provider's images.
        val image = BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor((path.hashCode() and 0xffff) / 65535f, 0.5f, 0.6f)
            fillRect(0, 0, 120, 180)
            dispose()
        }
        return Reply(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    /**
     * Streams and files: /live|movie|series/<user>/<pass>/<id>.<ext> (Xtream), /live|movie|series/m3u/<id>.<ext>,
     * /live|vod/stalker/<id>.<ext>?play_token=… (Stalker, from create_link), and the HLS segments under /segment/.
     */
    private fun media(cat: Catalogue, req: Req, xtream: Xtream, stalker: Stalker): Reply {
        val parts = req.path.trim('/').split('/')
        // Every segment request gets the same two null packets, whatever its name or number, so no
        // stream carries picture or sound, unlike a real IPTV stream.
        if (parts[0] == "segment") return Reply(200, "video/mp2t", TS)
        val kind = parts[0]
        val id = parts.last().substringBefore('.').toLongOrNull() ?: return text(404, "Not found")
        val ext = parts.last().substringAfterLast('.', "")
        val allowed = when {
            parts.size == 4 -> xtream.allows(parts[1], parts[2])
            parts.size == 3 && parts[1] == "m3u" -> true
            parts.size == 3 && parts[1] == "stalker" -> stalker.allows(req.query["play_token"], "$kind/$id")
            else -> return text(404, "Not found")
        }
        if (!allowed) return text(403, "Forbidden")
        val exists = when (kind) {
            "live" -> cat.channel(id) != null
            "movie" -> cat.video(id)?.series == false
            "series" -> id in cat.episodes
            "vod" -> id in cat.fileIds
            else -> false
        }
        if (!exists) return text(404, "Not found")
        // Every .mkv and .mp4 answer is the same few fixed bytes whatever the id, so no file holds
        // playable media, unlike a real provider's files.
        return when (ext) {
            "m3u8" -> Reply(200, "application/vnd.apple.mpegurl", hls(kind == "live", "$kind-$id").toByteArray())
            "ts" -> Reply(200, "video/mp2t", TS)
            "mkv" -> Reply(200, "video/x-matroska", byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte(), 0x42, 0x86.toByte(), 0x81.toByte(), 0x01))
            "mp4" -> Reply(200, "video/mp4", MP4)
            else -> text(404, "Not found")
        }
    }

    /** A media playlist of 6-second segments: a sliding window for live, a short finished one otherwise. */
    private fun hls(live: Boolean, name: String): String {
        val first = if (live) System.currentTimeMillis() / 6000 else 0
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            for (n in first until first + 3) append("#EXTINF:6.0,\n/segment/$name/$n.ts\n")
            if (!live) append("#EXT-X-ENDLIST\n")
        }
    }

    /** An MP4 file-type box, and two MPEG-TS null packets. */
    private val MP4 = byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()
    private val TS = ByteArray(376) { i -> (when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> 0xFF }).toByte() }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val file = File(args.getOrNull(1) ?: "stubs/iptv/catalogue.json")
    val server = IptvServer.start(port, file)
    val cat = Catalogue.load(file)
    val base = "http://127.0.0.1:${server.address.port}"
    println("""
        |IPTV stand-in serving ${file.path} on $base
        |  ${cat.channels.size} channels, ${cat.categories.size} VOD categories (${cat.videos.size} titles)
        |Type in Settings:
        |  Xtream Codes    URL $base   username ${cat.username}   password ${cat.password}
        |  Stalker portal  URL $base/stalker_portal/c/   (any MAC, e.g. 00:1A:79:00:00:01)
        |  M3U playlist    URL $base/playlist.m3u
        |Each request is logged below.
    """.trimMargin())
}
