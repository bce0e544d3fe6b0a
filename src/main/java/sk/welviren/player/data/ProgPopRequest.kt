package sk.welviren.player.data

import com.squareup.moshi.JsonClass

/**
 * Proof of play for a programmatic fill, identified by the fill's token.
 */
@JsonClass(generateAdapter = true)
data class ProgPopRequest(val token: String)
