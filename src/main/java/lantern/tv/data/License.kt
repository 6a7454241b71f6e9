package lantern.tv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Licensing for the TV app: a week-long trial, then a short free preview every hour until a license
 * key is activated. Sales and delivery are handled by Lemon Squeezy: the viewer buys on the web, gets
 * a license key, and enters it here; we activate it against Lemon Squeezy's license API, record it for
 * this install, and flip the app to unlocked. From then on the key is re-checked occasionally, so an
 * expired or cancelled key stops unlocking the app.
 */
object License {

    private const val DAY_MS = 24L * 60 * 60 * 1000
    const val PREVIEW_MINUTES = 5
    const val PREVIEW_EVERY_MINUTES = 60
    private const val PREVIEW_MS = PREVIEW_MINUTES * 60_000L
    private const val PREVIEW_EVERY_MS = PREVIEW_EVERY_MINUTES * 60_000L
    /** How long this install can play without a confirmed license check — a couple of weeks offline is fine. */
    private const val GRACE_MS = 14 * DAY_MS
    /** Beyond how long since the last check we'll phone home; sooner than that we trust the local entitlement. */
    private const val REFRESH_AFTER_MS = DAY_MS
    private const val MINUTE_MS = 60_000L
    /** A clock earlier than this is taken as not yet set; the trial is then reported as a full week. */
    private const val CLOCK_FLOOR = 1790812800000L
    private const val TRIAL_MS = 7 * DAY_MS
    private const val KEY_TRIAL_START = "license_trial_start"
    private const val KEY_TRIAL_OVER = "license_trial_over"
    private const val KEY_PREVIEW_START = "license_preview_start"

    private const val TAG = "LanternLicense"
    private const val API = "https://api.lemonsqueezy.com/v1/licenses"

    // Lemon Squeezy identifiers of the Lantern TV product. A license key is only ever trusted if it
    // belongs to our store AND to this product, so a key bought for some other product can't unlock
    // the app — nor can an unrelated key found online.
    private const val STORE_ID = 490908L
    private const val PRODUCT_ID = 1415367L

    /**
     * Unknown fields in API replies are ignored, so extra fields the server adds do not fail
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .build()

    /** Hosted checkout page where a license key is bought. */
    val checkoutUrl: String
        get() = "https://checkout.example/buy/00000000-0000-0000-0000-000000000000"

    /** Whether the license gate applies to this build. */
    val enabled: Boolean get() = true

    /**
     * init must run before any other member reads prefs, or the lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
    }

    /** The current wall-clock time in milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    private const val KEY_VALIDATED = "license_validated"
    private const val KEY_KEY = "license_key"
    private const val KEY_INSTANCE = "license_instance"
    private const val KEY_LAPSED = "license_lapsed"

    /** The license key the user entered, saved for re-checking. Blank until activation succeeds. */
    private val key: String get() = prefs.getString(KEY_KEY, null).orEmpty()

    /** The instance Lemon Squeezy issued for this install, needed to re-validate later. */
    private val instance: String get() = prefs.getString(KEY_INSTANCE, null).orEmpty()

    /** Unlocked only if we hold a key that's recently confirmed as still good. */
    private val licensed: Boolean
        get() = key.isNotEmpty() && now() - prefs.getLong(KEY_VALIDATED, 0L) < GRACE_MS

    /** Last four characters of the saved key, for a "license ending …" display. */
    val keyHint: String get() = key.takeLast(4)

    /** The user-facing reason this TV is no longer licensed after a failed re-check, if it isn't. */
    val lapsed: String get() = prefs.getString(KEY_LAPSED, null).orEmpty()

    /**
     * Where this install stands: licensed, in the trial (with the days left), inside a free preview
     * window, or blocked until the next preview window opens.
     */
    fun check(): Access {
        if (!enabled || licensed) return Access.Licensed
        val now = now()
        // The timestamp is written only after this guard, so a device booting with an unset clock
        // never fixes a trial start in the distant past and loses the trial at once.
        if (now < CLOCK_FLOOR) return Access.Trial(7)
        if (!prefs.getBoolean(KEY_TRIAL_OVER, false)) {
            // The trial starts the first time it's checked with a plausible clock.
            if (!prefs.contains(KEY_TRIAL_START)) {
                prefs.edit().putLong(KEY_TRIAL_START, now).apply()
            }
            val left = prefs.getLong(KEY_TRIAL_START, now) + TRIAL_MS - now
            // A start stored in the future makes left exceed TRIAL_MS, which ends the trial rather
            // than extending it.
            if (left in 1..TRIAL_MS) {
                // Rounds up, so any part of a day counts as a whole one: 1 ms left shows 1 day,
                // and exactly TRIAL_MS shows 7.
                return Access.Trial(((left + DAY_MS - 1) / DAY_MS).toInt())
            }
            // Once set, this flag is never cleared here, so deleting the start key later cannot
            // restart the trial.
            prefs.edit().putBoolean(KEY_TRIAL_OVER, true).apply()
        }
        // A new preview window opens once the last one is an hour old, or if the clock went backwards.
        var start = prefs.getLong(KEY_PREVIEW_START, 0L)
        // With no stored start (0L) the first check always opens a window at once.
        if (now >= start + PREVIEW_EVERY_MS || now < start) {
            prefs.edit().putLong(KEY_PREVIEW_START, now).apply()
            start = now
        }
        val ends = start + PREVIEW_MS
        // Blocked carries the time the next window may open: an hour after this window started,
        // not after it ended.
        return if (now < ends) Access.Preview(ends) else Access.Blocked(start + PREVIEW_EVERY_MS)
    }

    /**
     * Activate a key the viewer entered. Throws on anything but success. Whitespace is dropped, and
     * the key is tried as typed plus its upper- and lower-case readings.
     */
    suspend fun activate(input: String) {
        val candidate = input.filterNot { it.isWhitespace() }
        if (candidate.isEmpty()) throw IOException("Enter the license key from your receipt.")
        // This very key is already on file with an instance: re-validate it in place rather than
        // activating it again.
        if (candidate.equals(key, ignoreCase = true) && instance.isNotEmpty()) {
            refresh(force = true)
            // refresh keeps the key on network failure, so reaching here means either a lapse with
            // a reason or a key that was already past the grace window.
            if (!licensed) throw IOException(lapsed.ifEmpty { "Couldn't reach the license server. Try again." })
            return
        }
        // distinct() drops repeats, so a key that is already all upper case is sent at most twice.
        val readings = listOf(candidate, candidate.uppercase(), candidate.lowercase()).distinct()
        for ((i, reading) in readings.withIndex()) {
            val answer = post("activate", "license_key" to reading, "instance_name" to deviceName())
            if (answer.reply.activated) return accept(reading, answer.reply)
            // Where the server has simply never heard of this reading, try the next one; anything
            // else is the verdict on the key itself.
            if (answer.code != 404) throw IOException(answer.reply.error ?: "That license key was refused.")
            // Reached only after every reading came back 404; an earlier non-404 answer has
            // already thrown.
            if (i == readings.lastIndex) throw IOException("That license key wasn't recognised.")
        }
    }

    /** Store a just-activated key, or release it again if it belongs to another product. */
    private suspend fun accept(candidate: String, reply: Reply) {
        // An empty id is still stored when the reply carries no instance.
        val id = reply.instance?.id.orEmpty()
        if (!reply.meta.isOurs()) {
            // The key works, but it isn't one we sell: return the seat we just took.
            runCatching { post("deactivate", "license_key" to candidate, "instance_id" to id) }
            throw IOException("That key is for a different product.")
        }
        prefs.edit()
            .putString(KEY_KEY, candidate)
            .putString(KEY_INSTANCE, id)
            .putLong(KEY_VALIDATED, now())
            .remove(KEY_LAPSED)
            .apply()
    }

    /**
     * Re-check the saved key against the server, at most once a day unless [force] is set. A refusal
     * that comes with an error drops only what we stored and notes why; network failures keep the
     * license.
     */
    suspend fun refresh(force: Boolean = false) {
        if (!enabled || key.isEmpty()) return
        val now = now()
        // Time since the last *good* check, not since the last *attempt* — otherwise a flaky network
        // would push revalidation out past the grace window and could wrongly de-license a live key.
        // A clock moved backwards makes that negative: a check is then due.
        val stale = now - prefs.getLong(KEY_VALIDATED, 0L)
        // A negative stale value (clock moved back) falls outside the range, so a check runs even
        // without force.
        if (!force && stale in 0 until REFRESH_AFTER_MS) return
        val answer = try {
            post("validate", "license_key" to key, "instance_id" to instance)
        } catch (e: IOException) {
            Log.i(TAG, "validate failed, keeping the license for now: $e")
            return // transient / offline — keep the license; we'll retry next time
        }
        // A valid key for another store or product falls through to the last branch and is
        // dropped.
        if (answer.reply.valid && answer.reply.meta.isOurs()) {
            // Uses a fresh now() rather than the earlier value, since the network call may have
            // taken seconds.
            prefs.edit().putLong(KEY_VALIDATED, now()).apply()
        } else if (!answer.reply.valid && answer.reply.error == null) {
            // The server answered "no" without saying why: keep the license and retry next time.
        } else {
            // The status is logged and then mapped to a message; anything other than expired or
            // disabled gets the plain sentence.
            Log.i(TAG, "license dropped: ${answer.reply.error} (status ${answer.reply.licenseKey?.status})")
            val status = answer.reply.licenseKey?.status
            forget(
                "This TV's license is no longer active" + when (status) {
                    "expired" -> " \u2014 it has expired."
                    "disabled" -> " \u2014 it was cancelled or refunded."
                    else -> "."
                }
            )
        }
    }

    /** Return this install's activation seat to the pool and drop the stored key. */
    suspend fun deactivate() {
        if (key.isEmpty()) return
        // If this throws, forget is skipped and the key stays stored, so the install remains
        // licensed locally.
        post("deactivate", "license_key" to key, "instance_id" to instance)
        forget("")
    }

    /** Drop a key that no longer holds, noting why (empty when the viewer deactivated it themselves). */
    private fun forget(why: String) {
        // KEY_LAPSED is written even when empty, replacing any earlier reason.
        prefs.edit().remove(KEY_KEY).remove(KEY_INSTANCE).remove(KEY_VALIDATED).putString(KEY_LAPSED, why).apply()
    }

    /** "Manufacturer Model", sent as the instance name when activating. */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** Only a key from our store, for this product (or with no product id), counts as ours. */
    private fun Meta?.isOurs(): Boolean =
        this != null && storeId == STORE_ID && (productId == 0L || productId == PRODUCT_ID)

    /** Post a form to the license API off the main thread and decode the reply. */
    private suspend fun post(action: String, vararg form: Pair<String, String>): Answer =
        withContext(Dispatchers.IO) {
            val b = FormBody.Builder()
            form.forEach { (k, v) -> b.add(k, v) }
            val request = Request.Builder()
                .url("$API/$action")
                .header("Accept", "application/json")
                .post(b.build())
                .build()
            try {
                http.newCall(request).execute().use { r ->
                    val reply = runCatching { json.decodeFromString<Reply>(r.body?.string().orEmpty()) }.getOrNull()
                    // A malformed body, a rate-limit, or a server error is transient — never read it
                    // as a definitive "the key is no longer active" and strip the license.
                    if (reply == null || r.code == 429 || r.code >= 500) {
                        throw IOException("The license server answered HTTP ${r.code}. Try again shortly.")
                    }
                    Answer(r.code, reply)
                }
            } catch (e: IOException) {
                // Rethrown unchanged so the specific message above is not rewrapped by the next
                // branch.
                throw e
            } catch (e: Exception) {
                // Anything else from the call is reported as a plain I/O failure.
                throw IOException(e.message ?: e.toString())
            }
        }

    /**
     * The HTTP status travels with the reply because activate tells "not found" from other
     * refusals by code alone.
     */
    private class Answer(val code: Int, val reply: Reply)

    @Serializable
    private data class Reply(
        val activated: Boolean = false,
        val valid: Boolean = false,
        val error: String? = null,
        @SerialName("license_key") val licenseKey: Key? = null,
        val instance: Instance? = null,
        val meta: Meta? = null,
    )

    @Serializable
    private data class Instance(val id: String = "")

    @Serializable
    private data class Key(val status: String = "")

    @Serializable
    private data class Meta(
        @SerialName("store_id") val storeId: Long = 0,
        @SerialName("product_id") val productId: Long = 0,
    )
}
