/*
 * Keeps the unlock expiry as epoch milliseconds in memory. init loads it once, and every unlock or
 * lock writes it back.
 */
package lantern.tv.data

import android.content.Context
import android.content.SharedPreferences

/** Time-limited unlock for adult content, persisted in shared preferences. */
object Gate {
    private const val PREFS = "lantern"
    private const val KEY = "gate_until"
    /**
     * Eight hours: 8 × 60 × 60 × 1000 = 28,800,000 ms.
     */
    private const val UNLOCK_FOR_MS = 8 * 60 * 60 * 1000L
    private var prefs: SharedPreferences? = null
    private var unlockedUntil = 0L

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Until init runs, the expiry is 0, so the gate reads as locked and store changes only
        // memory.
        unlockedUntil = prefs?.getLong(KEY, 0L) ?: 0L
    }
    fun isUnlocked(): Boolean = System.currentTimeMillis() < unlockedUntil
    fun unlock() = store(System.currentTimeMillis() + UNLOCK_FOR_MS)
    fun lock() = store(0L)
    private fun store(value: Long) { unlockedUntil = value; prefs?.edit()?.putLong(KEY, value)?.apply() }
}
