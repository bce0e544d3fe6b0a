/*
 * A playlist as returned by sync, with its version, orientation and media items.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncPlaylist(
    val id: String,
    val version: Int,
    val orientation: String,
    val items: List<SyncItem>,
)
