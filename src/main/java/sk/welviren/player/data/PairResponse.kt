/*
 * Holds a pairing reply parsed by Moshi: deviceToken and screenId are required, while name and
 * orientation may be null.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairResponse(
    val deviceToken: String,
    val screenId: String,
    val name: String?,
    val orientation: String?,
)
