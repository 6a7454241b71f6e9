package lantern.tv.data

/**
 * Lantern's access states.
 */
sealed interface Access {
    /** Full access with a license. */
    data object Licensed : Access

    /** Trial in progress with [daysLeft] days remaining. */
    data class Trial(val daysLeft: Int) : Access

    /** Limited preview access ending at [endsAt]. */
    data class Preview(val endsAt: Long) : Access

    /** Access blocked until [until]. */
    data class Blocked(val until: Long) : Access
}
