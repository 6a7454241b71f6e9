/*
 * Picks the provider object for Settings.type and caches it with that type, so a changed type
 * picks again; any unrecognised type gets StalkerProvider.
 */
package lantern.tv.data

object Providers {
    private var cached: Pair<String, Provider>? = null

    fun current(): Provider {
        val type = Settings.type
        val last = cached
        // Reused only while the stored type still equals Settings.type.
        if (last != null && last.first == type) return last.second
        val fresh = when (type) {
            XTREAM -> XtreamProvider
            M3U -> M3uProvider
            else -> StalkerProvider
        }
        cached = type to fresh
        return fresh
    }

    /** Reset every provider. */
    suspend fun resetAll() {
        StalkerProvider.reset()
        XtreamProvider.reset()
        M3uProvider.reset()
    }

    const val STALKER = "stalker"
    const val XTREAM = "xtream"
    const val M3U = "m3u"
}
