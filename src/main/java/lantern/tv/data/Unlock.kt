package lantern.tv.data

/** Result of a PIN unlock check. */
data class Unlock(val ok: Boolean = false)
