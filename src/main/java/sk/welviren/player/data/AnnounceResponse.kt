/*
 * Reply with a pairing code, claim URL and optional expiry.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnnounceResponse(
    val code: String,
    val claimUrl: String,
    val expiresAt: String?
)
