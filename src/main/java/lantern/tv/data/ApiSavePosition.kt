package lantern.tv.data

// Persist a watch position, and report it to the provider for anything that is not live.
internal suspend fun apiSavePosition(historyId: Long, positionSeconds: Long, durationSeconds: Long): Result<Unit> = runCatching {
    Db.savePosition(historyId, positionSeconds, durationSeconds)
    // The position is saved before the provider report, so a reporting failure still leaves it
    // stored and only surfaces in the Result.
    Db.historyById(historyId)?.let { if (it.kind != "live") Api.provider.reportPosition(it, positionSeconds) }
}
