/*
 * Provides a process-wide SQLite store for live channels and genres, VOD categories and items, and
 * watch history. `init` must run before any other call, because every query goes through the
 * lazily opened `helper`. Writes run inside `inTransaction`, so a failure rolls back the whole
 * batch. Live lists and genres are fully replaced, categories are merged so that stored user state
 * survives, items are insert-or-replace, and history is upserted per (kind, portal_id). Reads go
 * through raw queries, and `Cursor.map` closes each cursor after turning every row into a data
 * class by column name.
 */
package lantern.tv.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Local SQLite store for live channels and genres, VOD categories and items,
 * and watch history. Must be initialised with [init] before use.
 */
object Db {
    /**
     * Reading this before `init` runs throws `UninitializedPropertyAccessException`.
     */
    private lateinit var helper: SQLiteOpenHelper
    /**
     * Fetched on every access, but `SQLiteOpenHelper` keeps the database open after the first
     * call, and that first call is what runs `onCreate` or `onUpgrade`.
     */
    private val db get() = helper.writableDatabase

    /**
     * Only builds the helper and does not open the file. Calling it again swaps the helper that
     * later queries use.
     */
    fun init(context: Context) {
        // Version 3 matches the newest `onUpgrade` step. `onCreate` already builds the full
        // version-3 schema, so a fresh install never runs `onUpgrade`.
        helper = object : SQLiteOpenHelper(context, "lantern.db", null, 3) {
            override fun onCreate(db: SQLiteDatabase) {
                // `censored` holds 1 or 0, because `ContentValues` Booleans are bound as integers.
                // `genre_id` is text so it can match `live_genres.portal_id`.
                db.execSQL("""CREATE TABLE channels (
                        portal_id INTEGER PRIMARY KEY, number INTEGER NOT NULL, name TEXT NOT NULL,
                        cmd TEXT NOT NULL, genre_id TEXT NOT NULL, censored INTEGER NOT NULL)""")
                db.execSQL("""CREATE TABLE live_genres (
                        portal_id TEXT PRIMARY KEY, title TEXT NOT NULL, number INTEGER NOT NULL,
                        censored INTEGER NOT NULL)""")
                // `refreshed_at` 0 means never refreshed. A NULL `shown` means the user has made
                // no choice yet.
                db.execSQL("""CREATE TABLE vod_categories (
                        portal_id INTEGER PRIMARY KEY, title TEXT NOT NULL, is_series INTEGER NOT NULL,
                        refreshed_at INTEGER NOT NULL DEFAULT 0, shown INTEGER)""")
                // The key pairs category and portal id, so one portal item can sit in several
                // categories. `vod_items_portal` serves `item`, and `vod_items_added` serves the
                // category and date filters in `newestItems` and `countItems`.
                db.execSQL("""CREATE TABLE vod_items (
                        category_id INTEGER NOT NULL, portal_id INTEGER NOT NULL, name TEXT NOT NULL,
                        description TEXT, year INTEGER, director TEXT, actors TEXT, genres TEXT,
                        rating REAL, is_series INTEGER NOT NULL, poster_uri TEXT, added_at INTEGER,
                        cmd TEXT, PRIMARY KEY (category_id, portal_id))""")
                db.execSQL("CREATE INDEX vod_items_portal ON vod_items (portal_id)")
                db.execSQL("CREATE INDEX vod_items_added ON vod_items (category_id, added_at)")
                // `UNIQUE (kind, portal_id)` keeps one history row per watched item and kind,
                // which `track` and `history(kind, portalId)` depend on.
                db.execSQL("""CREATE TABLE watch_history (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, portal_id INTEGER NOT NULL,
                        title TEXT NOT NULL, poster_uri TEXT, file_id INTEGER, video_id INTEGER,
                        season INTEGER, episode INTEGER, episode_title TEXT, season_id INTEGER,
                        episode_id INTEGER, position_seconds INTEGER NOT NULL DEFAULT 0,
                        duration_seconds INTEGER, last_watched_at INTEGER NOT NULL,
                        UNIQUE (kind, portal_id))""")
            }

            // Each step is guarded separately, so a version-1 database gets both columns in order.
            // Rows that already exist get NULL in the new columns, and the mappers read that as
            // null.
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                if (oldVersion < 2) db.execSQL("ALTER TABLE vod_categories ADD COLUMN shown INTEGER")
                if (oldVersion < 3) db.execSQL("ALTER TABLE vod_items ADD COLUMN cmd TEXT")
            }
        }
    }

    /** Deletes all rows from every table. */
    fun clearAll() = db.inTransaction {
        // Runs as one transaction, so either every table is emptied or none is. A null
        // where-clause deletes all rows.
        listOf("channels", "live_genres", "vod_categories", "vod_items", "watch_history")
            .forEach { delete(it, null, null) }
    }

    // region live

    data class Genre(val portalId: String, val title: String, val number: Int, val censored: Boolean) {
        /**
         * Flagged when the portal marks the genre censored, or when the title heuristic matches.
         */
        val adult get() = censored || adultTitle(title)
    }

    data class Channel(
        val portalId: Long, val number: Int, val name: String, val cmd: String,
        val genreId: String, val censored: Boolean,
    )

    /**
     * The delete and the inserts share one transaction, so an exception restores the old genres.
     * `insert` returns -1 on a duplicate `portal_id` instead of throwing, so the first duplicate
     * is kept and later ones are dropped.
     */
    fun replaceGenres(genres: List<Genre>) = db.inTransaction {
        delete("live_genres", null, null)
        genres.forEach {
            insert("live_genres", null, ContentValues().apply {
                put("portal_id", it.portalId); put("title", it.title)
                put("number", it.number); put("censored", it.censored)
            })
        }
    }

    /**
     * Uses the same replace-all pattern as `replaceGenres`. A repeated channel `portal_id` keeps
     * its first row.
     */
    fun replaceChannels(channels: List<Channel>) = db.inTransaction {
        delete("channels", null, null)
        channels.forEach {
            insert("channels", null, ContentValues().apply {
                put("portal_id", it.portalId); put("number", it.number); put("name", it.name)
                put("cmd", it.cmd); put("genre_id", it.genreId); put("censored", it.censored)
            })
        }
    }

    /**
     * `portal_id` breaks ties between equal numbers, comparing as text.
     */
    fun genres(): List<Genre> = db.rawQuery(
        "SELECT * FROM live_genres ORDER BY number, portal_id", null,
    ).map {
        Genre(it.string("portal_id"), it.string("title"), it.int("number"), it.bool("censored"))
    }

    /**
     * COUNT always yields exactly one row, so `moveToFirst` always lands on it.
     */
    fun channelCount(): Int = db.rawQuery("SELECT COUNT(*) FROM channels", null).use {
        it.moveToFirst(); it.getInt(0)
    }

    /**
     * A null or blank search lists every channel. For example, "50%_" is escaped and bound as
     * "%50\%\_%", so it matches the literal text. A null limit adds no LIMIT clause.
     */
    fun channels(search: String? = null, limit: Int? = null): List<Channel> {
        val where = if (search.isNullOrBlank()) "" else "WHERE name LIKE ? ESCAPE '\\'"
        val args = if (search.isNullOrBlank()) null else arrayOf("%${escapeLike(search)}%")
        val lim = if (limit == null) "" else " LIMIT $limit"
        return db.rawQuery("SELECT * FROM channels $where ORDER BY number$lim", args).map(::channel)
    }

    /**
     * `map(::channel)` resolves to the private `Cursor` overload by its parameter type.
     */
    fun channel(portalId: Long): Channel? =
        db.rawQuery("SELECT * FROM channels WHERE portal_id = ?", arrayOf(portalId.toString()))
            .map(::channel).firstOrNull()

    private fun channel(c: Cursor) = Channel(
        c.long("portal_id"), c.int("number"), c.string("name"), c.string("cmd"),
        c.string("genre_id"), c.bool("censored"),
    )

    // endregion



    // region vod categories + items

    data class Category(
        val portalId: Long, val title: String, val isSeries: Boolean, val refreshedAt: Long,
        /** User choice: null until set via [setCategoryShown]. */
        val shown: Boolean? = null,
    ) { val adult get() = adultTitle(title) }

    /**
     * `cmd` defaults to null to match rows written before schema version 3.
     */
    data class VodItem(
        val categoryId: Long, val portalId: Long, val name: String, val description: String?,
        val year: Int?, val director: String?, val actors: String?, val genres: String?,
        val rating: Double?, val isSeries: Boolean, val posterUri: String?, val addedAt: Long?,
        val cmd: String? = null,
    )

    /**
     * Updates first and inserts only when no row matched. Because `values` carries just title and
     * `is_series`, existing categories keep `refreshed_at` and `shown`, and new rows get 0 and
     * NULL from the column defaults. Categories missing from the list are left in the table.
     */
    fun upsertCategories(categories: List<Category>) = db.inTransaction {
        categories.forEach {
            val values = ContentValues().apply {
                put("title", it.title); put("is_series", it.isSeries)
            }
            // `portal_id` is added only for the insert, so the update never rewrites the key.
            if (update("vod_categories", values, "portal_id = ?", arrayOf(it.portalId.toString())) == 0) {
                values.put("portal_id", it.portalId)
                insert("vod_categories", null, values)
            }
        }
    }

    /**
     * `shown` maps NULL to null, 0 to false and any other value to true.
     */
    fun categories(): List<Category> = db.rawQuery(
        "SELECT * FROM vod_categories ORDER BY portal_id", null,
    ).map {
        Category(
            it.long("portal_id"), it.string("title"), it.bool("is_series"),
            it.long("refreshed_at"),
            it.intOrNull("shown")?.let { value -> value != 0 },
        )
    }

    /**
     * Loads every category and filters in memory.
     */
    fun category(portalId: Long): Category? = categories().firstOrNull { it.portalId == portalId }

    fun setCategoryShown(portalId: Long, shown: Boolean) = db.execSQL(
        "UPDATE vod_categories SET shown = ? WHERE portal_id = ?", arrayOf(if (shown) 1L else 0L, portalId),
    )

    /**
     * Stores epoch milliseconds.
     */
    fun markCategoryRefreshed(portalId: Long) = db.execSQL(
        "UPDATE vod_categories SET refreshed_at = ? WHERE portal_id = ?",
        arrayOf(System.currentTimeMillis(), portalId),
    )

    /**
     * `CONFLICT_REPLACE` swaps the whole row that has the same (category_id, portal_id). Every
     * column comes from the new item, so a null `cmd` or description overwrites the stored value.
     */
    fun upsertItems(items: List<VodItem>) = db.inTransaction {
        items.forEach {
            insertWithOnConflict("vod_items", null, ContentValues().apply {
                put("category_id", it.categoryId); put("portal_id", it.portalId)
                put("name", it.name); put("description", it.description); put("year", it.year)
                put("director", it.director); put("actors", it.actors); put("genres", it.genres)
                put("rating", it.rating); put("is_series", it.isSeries)
                put("poster_uri", it.posterUri); put("added_at", it.addedAt); put("cmd", it.cmd)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** Paged listing, newest first. */
    fun newestItems(
        categoryIds: Collection<Long>, limit: Int, offset: Int = 0, since: Long? = null,
    ): List<VodItem> {
        // An empty id set returns no rows without running a query. The ids are Longs, so joining
        // them into the SQL text yields only digits and commas.
        if (categoryIds.isEmpty()) return emptyList()
        // With `since`, rows whose `added_at` is NULL drop out, because a NULL comparison is not
        // true. Without it, they sort last under DESC.
        val time = since?.let { " AND added_at >= $it" }.orEmpty()
        // `portal_id DESC` makes the order total, so pages do not overlap. For example, limit 20
        // with offset 40 returns rows 41–60.
        return db.rawQuery(
            "SELECT * FROM vod_items WHERE category_id IN (${categoryIds.joinToString(",")})" +
                "$time ORDER BY added_at DESC, portal_id DESC LIMIT $limit OFFSET $offset", null,
        ).map(::vodItem)
    }

    /**
     * Counts only rows with `added_at >= since`, so NULL dates are never counted.
     */
    fun countItems(categoryIds: Collection<Long>, since: Long): Int {
        if (categoryIds.isEmpty()) return 0
        return db.rawQuery(
            "SELECT COUNT(*) FROM vod_items " +
                "WHERE category_id IN (${categoryIds.joinToString(",")}) AND added_at >= $since",
            null,
        ).use { it.moveToFirst(); it.getInt(0) }
    }

    /** One item by portal id, preferring the row of the requested type. */
    fun item(portalId: Long, series: Boolean): VodItem? = db.rawQuery(
        "SELECT * FROM vod_items WHERE portal_id = ? ORDER BY (is_series = ?) DESC LIMIT 1",
        arrayOf(portalId.toString(), if (series) "1" else "0"),
    ).map(::vodItem).firstOrNull()

    /**
     * Uses the same escaped LIKE matching as `channels`, newest first, within the given
     * categories.
     */
    fun searchItems(query: String, categoryIds: Collection<Long>, limit: Int): List<VodItem> {
        if (categoryIds.isEmpty()) return emptyList()
        return db.rawQuery(
            "SELECT * FROM vod_items " +
                "WHERE category_id IN (${categoryIds.joinToString(",")}) AND name LIKE ? ESCAPE '\\' " +
                "ORDER BY added_at DESC LIMIT $limit",
            arrayOf("%${escapeLike(query)}%"),
        ).map(::vodItem)
    }

    private fun vodItem(c: Cursor) = VodItem(
        c.long("category_id"), c.long("portal_id"), c.string("name"),
        c.stringOrNull("description"), c.intOrNull("year"), c.stringOrNull("director"),
        c.stringOrNull("actors"), c.stringOrNull("genres"), c.doubleOrNull("rating"),
        c.bool("is_series"), c.stringOrNull("poster_uri"), c.longOrNull("added_at"), c.stringOrNull("cmd"),
    )

    // endregion

    // region continue watching

    data class History(
        val id: Long, val kind: String, val portalId: Long, val title: String,
        val posterUri: String?, val fileId: Long?, val videoId: Long?,
        val season: Int?, val episode: Int?, val episodeTitle: String?,
        val seasonId: Long?, val episodeId: Long?,
        val positionSeconds: Long, val durationSeconds: Long?,
    ) {
        // The percent is 0 when the duration is null or 0, and is clamped to 0–100. For example,
        // 1710 s of 1800 s gives 95.0, which becomes 95.
        val progressPercent get() = ((durationSeconds ?: 0).takeIf { it > 0 }?.let {
            positionSeconds * 100.0 / it
        } ?: 0.0).coerceIn(0.0, 100.0).toInt()
        // Live entries never count. With the 95 from the example above, the item counts as
        // finished.
        val inProgress get() = kind != "live" && positionSeconds > 0 && progressPercent < 95
    }

    /**
     * The unique key allows at most one row per (kind, portalId).
     */
    fun history(kind: String, portalId: Long): History? = db.rawQuery(
        "SELECT * FROM watch_history WHERE kind = ? AND portal_id = ?",
        arrayOf(kind, portalId.toString()),
    ).map(::history).firstOrNull()

    /**
     * `limit` is an Int, so it is interpolated as plain digits.
     */
    fun recentHistory(limit: Int): List<History> = db.rawQuery(
        "SELECT * FROM watch_history ORDER BY last_watched_at DESC LIMIT $limit", null,
    ).map(::history)

    fun historyById(id: Long): History? = db.rawQuery(
        "SELECT * FROM watch_history WHERE id = ?", arrayOf(id.toString()),
    ).map(::history).firstOrNull()

    /** Upserts the watched item and returns its stored row. */
    fun track(
        kind: String, portalId: Long, title: String, posterUri: String? = null,
        fileId: Long? = null, season: Int? = null, episode: Int? = null,
        episodeTitle: String? = null, seasonId: Long? = null, episodeId: Long? = null,
    ): History {
        // Read before writing, to choose between insert and update and to detect a file change.
        val existing = history(kind, portalId)
        val values = ContentValues().apply {
            put("title", title)
            // A blank or null poster leaves the stored one in place.
            if (!posterUri.isNullOrBlank()) put("poster_uri", posterUri)
            if (fileId != null) {
                // Switching to a different file resets the resume point to 0. The same file, or a
                // null `fileId`, keeps the saved position.
                if (existing != null && existing.fileId != fileId) put("position_seconds", 0)
                put("file_id", fileId)
            }
            // `video_id` is always rewritten with the portal id.
            put("video_id", portalId)
            // Null optional fields are not put, so an update keeps the season and episode data
            // stored earlier.
            season?.let { put("season", it) }
            episode?.let { put("episode", it) }
            episodeTitle?.let { put("episode_title", it) }
            seasonId?.let { put("season_id", it) }
            episodeId?.let { put("episode_id", it) }
            put("last_watched_at", System.currentTimeMillis())
        }
        // The key columns are set only on insert. An update matches by row id and leaves them
        // unchanged.
        if (existing == null) {
            values.put("kind", kind); values.put("portal_id", portalId)
            db.insert("watch_history", null, values)
        } else {
            db.update("watch_history", values, "id = ?", arrayOf(existing.id.toString()))
        }
        // Reads the row back so the result carries its id and any columns kept from before.
        return history(kind, portalId)!!
    }

    /**
     * Durations of 0 or less are not written, so an unknown length leaves the stored duration. An
     * unknown id updates nothing.
     */
    fun savePosition(id: Long, positionSeconds: Long, durationSeconds: Long) {
        db.update("watch_history", ContentValues().apply {
            put("position_seconds", positionSeconds)
            if (durationSeconds > 0) put("duration_seconds", durationSeconds)
            put("last_watched_at", System.currentTimeMillis())
        }, "id = ?", arrayOf(id.toString()))
    }

    private fun history(c: Cursor) = History(
        c.long("id"), c.string("kind"), c.long("portal_id"), c.string("title"),
        c.stringOrNull("poster_uri"), c.longOrNull("file_id"), c.longOrNull("video_id"),
        c.intOrNull("season"), c.intOrNull("episode"), c.stringOrNull("episode_title"),
        c.longOrNull("season_id"), c.longOrNull("episode_id"),
        c.long("position_seconds"), c.longOrNull("duration_seconds"),
    )

    // endregion

    /** Heuristic for adult titles: an "adult" prefix, or "18+" / "xxx" anywhere. */
    fun adultTitle(title: String) =
        title.trimStart().startsWith("adult", ignoreCase = true) ||
            title.contains("18+") || title.contains("xxx", ignoreCase = true)

    // escape LIKE wildcards so the text matches literally (ESCAPE '\')
    private fun escapeLike(s: String) =
        s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    /**
     * `setTransactionSuccessful` runs only after `block` returns. If `block` throws,
     * `endTransaction` rolls the batch back and the exception propagates.
     */
    private inline fun <T> SQLiteDatabase.inTransaction(block: SQLiteDatabase.() -> T): T {
        beginTransaction()
        try { return block().also { setTransactionSuccessful() } } finally { endTransaction() }
    }

    /**
     * `use` closes the cursor even if a row mapper throws. `moveToNext` starts before the first
     * row, so an empty result gives an empty list.
     */
    private inline fun <T> Cursor.map(row: (Cursor) -> T) = use { c ->
        buildList { while (c.moveToNext()) add(row(c)) }
    }

    /**
     * Throws `IllegalArgumentException` when the query has no column with that name.
     */
    private fun Cursor.idx(name: String) = getColumnIndexOrThrow(name)
    /**
     * Turns SQL NULL into "". It is used for NOT NULL columns.
     */
    private fun Cursor.string(name: String) = getString(idx(name)) ?: ""
    private fun Cursor.stringOrNull(name: String) =
        idx(name).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.int(name: String) = getInt(idx(name))
    private fun Cursor.intOrNull(name: String) =
        idx(name).let { if (isNull(it)) null else getInt(it) }
    private fun Cursor.long(name: String) = getLong(idx(name))
    private fun Cursor.longOrNull(name: String) =
        idx(name).let { if (isNull(it)) null else getLong(it) }
    private fun Cursor.doubleOrNull(name: String) =
        idx(name).let { if (isNull(it)) null else getDouble(it) }
    /**
     * Any nonzero value reads as true.
     */
    private fun Cursor.bool(name: String) = getInt(idx(name)) != 0
}
