package lantern.tv.data

import java.security.MessageDigest
import lantern.tv.data.Db.Category
import lantern.tv.data.Db.History
import lantern.tv.data.Db.VodItem

/**
 * A content source behind a particular auth method. The UI talks only to this; all the
 * protocol/URL code lives in the implementations.
 */
interface Provider {
    val userAgent: String

    /** Validate the configured credentials. */
    suspend fun check()

    suspend fun fetchCategories(): List<Category>
    suspend fun fetchLive(): LiveCatalog

    /** One lazy page of a category. */
    suspend fun categoryPage(category: Category, page: Int): CatalogPage

    /** Search the catalog. */
    suspend fun search(query: String, categories: List<Category>): List<VodItem>

    /**
     * Fill in the metadata the list didn't include (type, plot, rating, content id…).
     * By default returns the item unchanged.
     */
    suspend fun enrich(item: VodItem): VodItem = item

    /**
     * Season ids returned here are the ones episodes and episodeFile expect as seasonId.
     */
    suspend fun seasons(item: VodItem): List<SeasonRef>
    suspend fun episodes(item: VodItem, seasonId: Long): List<EpisodeRef>

    /** Only absolute http(s) URLs are usable as artwork. */
    fun artUrl(uri: String?): String? = uri?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

    /**
     * Returns a Playable rather than a url so callers can store the StreamRef and resolve it
     * later.
     */
    suspend fun movieFile(item: VodItem): Playable?
    suspend fun episodeFile(item: VodItem, seasonId: Long, episodeId: Long): Playable?

    /** Portal-side watch position, where the backend has one; does nothing by default. */
    suspend fun reportPosition(history: History, positionSeconds: Long) {}

    /** Turn a stored [StreamRef] back into something playable. */
    suspend fun resolve(stream: StreamRef): ResolvedStream?

    /** Clear provider state; does nothing by default. */
    suspend fun reset() {}
}

/** A stable, positive id derived from the SHA-1 hash of [value]. */
fun stableId(value: String): Long {
    // Only the first 8 of the 20 digest bytes are used, read big-endian into one Long.
    val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
    var out = 0L
    // Masking with 0xff stops sign extension of negative bytes from overwriting higher bits.
    for (i in 0 until 8) out = (out shl 8) or (digest[i].toLong() and 0xff)
    // Keep it non-negative and at least 1.
    return (out ushr 11).coerceAtLeast(1L)
}
