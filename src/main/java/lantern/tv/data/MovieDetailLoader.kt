/*
 * Loads a movie's detail on the IO dispatcher, returning error "not_found" or "locked" instead of
 * throwing for a missing or gated adult item. Browsing enriches the item through the provider;
 * playing skips enrichment and adds a resolved stream and a tracked resume position.
 */
package lantern.tv.data

suspend fun movieDetail(id: Long, play: Boolean): MovieDetail = io {
    val item = Db.item(id, false)
        ?: return@io MovieDetail(id, error = "not_found")
    // Adult titles need the unlock.
    if (Api.itemAdult(item) && !Gate.isUnlocked()) {
        return@io MovieDetail(id, error = "locked")
    }
    // If enrichment fails, the stored item is used.
    val enriched = if (play) item else runCatching { Api.provider.enrich(item) }.getOrDefault(item)
    if (enriched != item) Db.upsertItems(listOf(enriched)) // cache the extra detail
    val base = MovieDetail(
        enriched.portalId,
        enriched.name,
        enriched.description,
        Api.provider.artUrl(enriched.posterUri),
        enriched.year,
        enriched.rating?.takeIf { it > 0 },
        enriched.director,
        enriched.actors,
        enriched.genres,
    )
    if (!play) return@io base
    // A missing file or an unresolvable stream returns the detail without playback fields.
    val file = Api.provider.movieFile(enriched) ?: return@io base
    val playable = Api.provider.resolve(file.stream) ?: return@io base
    val progress = Db.track("vod", enriched.portalId, enriched.name, enriched.posterUri, file.fileId)
    base.copy(
        streamUrl = playable.url,
        hls = playable.hls,
        stream = file.stream,
        historyId = progress.id,
        resumePosition = progress.positionSeconds.toInt(),
    )
}
