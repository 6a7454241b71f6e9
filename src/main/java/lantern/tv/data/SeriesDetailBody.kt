/*
 * Assembles a series detail by looking up the item and enforcing the adult gate. It then picks a
 * season and loads that season's episodes. When an episode is requested, it resolves the episode's
 * stream and records it in watch history, and the resume block is built from that history.
 */
package lantern.tv.data

suspend fun seriesDetailBody(id: Long, seasonId: Long?, episodeId: Long?): SeriesDetail {
    val item = Db.item(id, series = true) ?: return SeriesDetail(id = id, error = "not_found")
    // This check runs before any provider call, so a locked series returns no seasons or episodes.
    if (Api.itemAdult(item) && !Gate.isUnlocked()) {
        return SeriesDetail(id = id, error = "locked")
    }
    val seasons = Api.provider.seasons(item)
    var history = Db.history("series", item.portalId)
    val seasonIds = seasons.map { it.id }
    // Requested season, else the one last watched; fall back to the first if it isn't listed.
    val activeSeasonId = (seasonId ?: history?.seasonId)?.takeIf { it in seasonIds }
        ?: seasonIds.firstOrNull()
    // With no seasons listed, activeSeasonId is null and the episode list stays empty.
    val episodes = activeSeasonId?.let { Api.provider.episodes(item, it) } ?: emptyList()

    var detail = SeriesDetail(
        id = item.portalId,
        name = item.name,
        description = item.description,
        posterUrl = Api.provider.artUrl(item.posterUri),
        year = item.year,
        seasons = seasons,
        seasonId = activeSeasonId,
        episodes = episodes,
    )

    // Playback fields need both a requested episode and an active season.
    if (episodeId != null && activeSeasonId != null) {
        val file = Api.provider.episodeFile(item, activeSeasonId, episodeId)
        val resolved = file?.let { Api.provider.resolve(it.stream) }
        // A missing file or a failed resolve leaves no stream and leaves history untouched.
        if (file != null && resolved != null) {
            val episode = episodes.firstOrNull { it.id == episodeId }
            val season = seasons.firstOrNull { it.id == activeSeasonId }
            history = Db.track("series", item.portalId, item.name, item.posterUri,
                file.fileId, season?.number, episode?.number, episode?.name, activeSeasonId, episodeId)
            detail = detail.copy(
                streamUrl = resolved.url,
                hls = resolved.hls,
                stream = file.stream,
                historyId = history.id,
                resumePosition = history.positionSeconds.toInt(),
            )
        }
    }

    // Resume appears only when the history entry names an episode; a freshly tracked entry
    // replaces the earlier one.
    val resume: Resume? = history?.takeIf { it.episodeId != null }?.let {
        Resume(
            seasonId = it.seasonId, episodeId = it.episodeId, season = it.season,
            episode = it.episode, episodeTitle = it.episodeTitle, positionSeconds = it.positionSeconds.toInt(),
            progressPercent = it.progressPercent, inProgress = it.inProgress,
        )
    }
    return detail.copy(resume = resume)
}
