package lantern.tv.data

/**
 * Zero and empty defaults stand for an unknown episode; [runtimeMinutes] is null when unknown.
 */
data class EpisodeRef(val id: Long = 0, val number: Int = 0, val name: String = "", val runtimeMinutes: Int? = null)
