/*
 * Moshi JSON model of a typed rectangle (x, y, w, h) with optional color and text.
 */
package sk.welviren.player.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Zone(
    val type: String,
    val x: Int, val y: Int, val w: Int, val h: Int,
    val color: String? = null,
    val text: String? = null,
)
