package lantern.tv.data

// Re-resolve a fresh URL for a stored stream.
internal suspend fun apiRelink(stream: StreamRef): ResolvedStream? = Api.provider.resolve(stream)
