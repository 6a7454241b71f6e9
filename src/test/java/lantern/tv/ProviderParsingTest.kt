/*
 * Checks how the M3U, Xtream and Stalker providers turn server answers into genres, channels,
 * categories, pages, seasons and episodes. Every test first calls use, which stores a source and
 * resets Providers, so the provider reads that source on its next fetch. Where a case needs an
 * answer of its own, serve starts a throwaway HTTP server on a free loopback port and its URL goes
 * into the source. stopLocal shuts that server after each test.
 */
package lantern.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import lantern.tv.data.Db
import lantern.tv.data.EpisodeRef
import lantern.tv.data.M3uProvider
import lantern.tv.data.Providers
import lantern.tv.data.SeasonRef
import lantern.tv.data.Settings
import lantern.tv.data.StalkerProvider
import lantern.tv.data.XtreamProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The providers' parsing rules: the stand-in's data where it has the case, else a small local answer. */
class ProviderParsingTest : AppHarness() {
    /**
     * Holds the server started by serve so that stopLocal can stop it after the test.
     */
    private var local: HttpServer? = null

    /**
     * Runs after every test, whether or not a server was started; stop(0) closes the server
     * without waiting for open exchanges.
     */
    @After
    fun stopLocal() { local?.stop(0) }

    /** Answers every request with [body] on 127.0.0.1; returns the base URL. */
    private fun serve(body: String): String {
        // Port 0 lets the system pick a free port, which is read back from server.address for the
        // returned URL; a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length sent is the byte count rather than the character count, so bodies with
            // non-ASCII text still get a correct Content-Length.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        local = server
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Calls Settings.init, then save, then Providers.resetAll in that order; runBlocking lets any
     * suspend call among them finish before the test goes on.
     */
    private fun use(source: Settings.Snapshot) = runBlocking {
        Settings.init(RuntimeEnvironment.getApplication())
        Settings.save(source)
        Providers.resetAll()
    }

    @Test
    fun m3uReadsAttributesKeepsQuotedCommasAndTellsFilesFromChannels() = runBlocking {
        val url = serve("""
            #EXTM3U
            #EXTINF:-1 tvg-id="q" tvg-logo="http://127.0.0.1/q.png" group-title="News, Local",Quay, the Channel
            http://127.0.0.1/live/quay.m3u8
            #EXTINF:-1 tvg-name="Tide Radio" group-title="Radio",
            http://127.0.0.1/live/tide.ts
            #EXTINF:-1 tvg-logo="http://127.0.0.1/p.png" group-title="Films, Old",Old Film (1950)
            http://127.0.0.1/vod/old.MP4?token=1
            http://127.0.0.1/vod/bare.mkv
        """.trimIndent())
        // The path is arbitrary because serve answers every path with the same body.
        use(m3u().copy(url = "$url/list.m3u"))
        val live = M3uProvider.fetchLive()
        // The comma inside the quoted group-title stays in the title. The film's group is missing
        // from this list, so file entries add no live genres.
        assertEquals(listOf("News, Local", "Radio"), live.genres.map { it.title })
        // Tide's title after the comma is empty, so the asserted name "Tide Radio" must come from
        // its tvg-name.
        assertEquals(listOf("Quay, the Channel" to "News, Local", "Tide Radio" to "Radio"), live.channels.map { it.name to it.genreId })
        val categories = M3uProvider.fetchCategories()
        // The bare URL with no #EXTINF has no group, so it falls into "Other".
        assertEquals(listOf("Films, Old", "Other"), categories.map { it.title })
        val film = M3uProvider.categoryPage(categories[0], 1).items.single()
        // The upper-case .MP4 with a query string still counts as a file, and cmd keeps the whole
        // URL, token included.
        assertEquals(listOf("Old Film (1950)", "http://127.0.0.1/p.png", "http://127.0.0.1/vod/old.MP4?token=1"),
            listOf(film.name, film.posterUri, film.cmd))
        // An entry with no #EXTINF line takes its own URL as its name.
        assertEquals("http://127.0.0.1/vod/bare.mkv", M3uProvider.categoryPage(categories[1], 1).items.single().name)
    }

    @Test
    fun xtreamPacksTheKindIntoCategoryIdsAndReadsBothEpisodeMapShapes() = runBlocking {
        use(xtream())
        val categories = XtreamProvider.fetchCategories()
        // Both asserted ids fit the panel id times 2, plus 1 for a series category: 10 × 2 = 20
        // for Action Movies and 20 × 2 + 1 = 41 for Drama Series.
        assertEquals(20L, categories.first { it.title == "Action Movies" }.portalId) // panel id 10
        val drama = categories.first { it.title == "Drama Series" } // panel id 20
        assertEquals(41L, drama.portalId)
        // Sorted so the check does not depend on the order in which the page lists its items.
        assertEquals(listOf("Harbour Lights", "The Long Table"), XtreamProvider.categoryPage(drama, 1).items.map { it.name }.sorted())

        // The stand-in sends episodes as a map by season; some panels send an array of seasons,
        // named by their first episode's season or else by their place.
        use(xtream().copy(url = serve("""{"episodes":[
            [{"id":"71","episode_num":"1","title":"Pilot","season":"3","info":{"duration_secs":"1500"}}],
            [{"id":"72","episode_num":"2","title":"Second"}]]}""")))
        // The ids and fields of this item don't select anything here, because the local server
        // sends the same episodes body for every request.
        val show = Db.VodItem(41, 9, "Show", null, null, null, null, null, null, true, null, null)
        // The first array's episode says season 3. The second array has no season field, so it
        // takes its place, 2. The list comes back as 2 then 3, although the array gives 3 first.
        assertEquals(listOf(SeasonRef(2, 2, "Season 2"), SeasonRef(3, 3, "Season 3")), XtreamProvider.seasons(show))
        // duration_secs 1500 becomes 1500 / 60 = 25 minutes.
        assertEquals(listOf(EpisodeRef(71, 1, "Pilot", 25)), XtreamProvider.episodes(show, 3))
        // An episode with no info block gets a null duration.
        assertEquals(listOf(EpisodeRef(72, 2, "Second", null)), XtreamProvider.episodes(show, 2))
    }

    @Test
    fun stalkerCountsPagesFromThePortalsPagingHints() = runBlocking {
        use(stalker())
        val classics = StalkerProvider.fetchCategories().first { it.title == "Classic Cinema" }
        val first = StalkerProvider.categoryPage(classics, 1)
        // Pages are rounded up: 48 / 14 = 3.4, so 4 pages. The last page holds 48 − 3 × 14 = 6
        // items.
        assertEquals(4, first.totalPages) // 48 titles, 14 a page
        assertEquals(14, first.items.size)
        assertEquals(6, StalkerProvider.categoryPage(classics, 4).items.size)
    }
}
