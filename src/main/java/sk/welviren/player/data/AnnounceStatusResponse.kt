/*
 * Pairing status reply; a missing token or screen id becomes null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnnounceStatusResponse(
    val status: String,
    val deviceToken: String? = null,
    val screenId: String? = null
)
