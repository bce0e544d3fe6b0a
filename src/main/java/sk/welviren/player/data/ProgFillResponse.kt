/*
 * The reply to a programmatic fill request. Every field has a default, so keys missing from the
 * JSON leave filled false and the rest null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProgFillResponse(
    val filled: Boolean = false,
    val token: String? = null,
    val provider: String? = null,
    val mediaType: String? = null,
    val assetUrl: String? = null,
    val durationMs: Int? = null,
    val advertiser: String? = null,
    val reason: String? = null,
)
