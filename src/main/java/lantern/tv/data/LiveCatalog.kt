/*
 * Bundles a list of genres and a list of channels into one value.
 */
package lantern.tv.data

data class LiveCatalog(val genres: List<Db.Genre>, val channels: List<Db.Channel>)
