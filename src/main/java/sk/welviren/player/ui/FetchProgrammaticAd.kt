package sk.welviren.player.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.welviren.player.data.ProgFillResponse
import sk.welviren.player.data.SyncItem

/**
 * Fetches a programmatic fill for a programmatic-eligible slot and plays it; on no-fill or
 * error plays the slot's own items instead, so a slot is never left blank.
 */
suspend fun PlayerActivity.fetchProgrammaticAd(
    gen: Int, items: List<SyncItem>, token: String
) {
    val fill: ProgFillResponse? = try {
        withContext(Dispatchers.IO) { requestProgrammaticFill(token) }
    } catch (_: Exception) { null }

    if (gen != generation) return                      // superseded by a newer run

    val filled = fill != null && fill.filled && !fill.assetUrl.isNullOrBlank()
    if (filled) playProgrammaticAd(fill, items, gen)
    else playItemNow(items, gen)                       // no-fill / error → fallback
}
