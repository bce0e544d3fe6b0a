/*
 * One media entry of a synced playlist; mediaId, type, position, durationMs and downloadUrl must
 * be present in the JSON.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncItem(
    val mediaId: String,
    val type: String,
    val position: Int,
    val durationMs: Int,
    val transition: String?,
    val checksum: String?,
    val fileSize: String?,
    val mimeType: String?,
    val downloadUrl: String,
)
