package lantern.tv.data

/** Which episode a series next plays, and how far into it. */
data class Resume(
    val seasonId: Long? = null,
    val episodeId: Long? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String? = null,
    val positionSeconds: Int = 0,
    val progressPercent: Int = 0,
    val inProgress: Boolean = false,
) {
    /**
     * Missing season or episode numbers show as 1, e.g. season 2 with no episode gives "S2E1".
     */
    val label: String get() = "S${season ?: 1}E${episode ?: 1}"
}
