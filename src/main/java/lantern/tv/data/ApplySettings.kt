package lantern.tv.data

/**
 * Apply a changed set of source settings: save them, reset the providers and
 * verify the connection. If verification fails the previous settings are
 * restored and the error is re-thrown.
 *
 * When the save reports a changed server, the cached library is wiped.
 * Returns a short human-readable status line on success.
 */
suspend fun applySettings(next: Settings.Snapshot): String = io {
    // The snapshot is taken before saving so a failed check can put it back.
    val previous = Settings.snapshot()
    // A true result means the server changed and the cached library is stale.
    val serverChanged = Settings.save(next)
    Providers.resetAll()
    try {
        Api.provider.check()
    } catch (e: Exception) {
        Settings.save(previous) // restore the previous settings when the check fails
        Providers.resetAll()
        throw e
    }
    // The wipe runs only after the check passes, so a failed attempt keeps the old library.
    if (serverChanged) Db.clearAll()
    Settings.clearSyncStamps() // force a full resync
    Api.syncLive()
    Api.syncCategories()
    "Connected — ${Db.channelCount()} channels, ${Db.categories().size} VOD categories."
}
