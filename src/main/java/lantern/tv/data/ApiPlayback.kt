package lantern.tv.data

// Resolves a playable URL for a live channel; other kinds are unsupported.
internal suspend fun apiPlayback(kind: String, id: Long): Playback {
    // Only live channels resolve here; any other kind returns an error with no name, URL or stream
    // key.
    if (kind != "live") return Playback(error = "unsupported")
    val ch = Db.channel(id) ?: return Playback(error = "not_found")
    if (Api.channelAdult(ch) && !Gate.isUnlocked())
        return Playback(ch.name, error = "locked")
    val key = StreamRef("live", ch.cmd)
    val resolved = Api.provider.resolve(key)
    Db.track("live", ch.portalId, ch.name)
    // If resolving fails, the URL is null and HLS defaults to true, yet the stream key is still
    // returned.
    return Playback(ch.name, resolved?.url, resolved?.hls ?: true, key)
}
