/*
 * Builds a zone's QR bitmap on the Default dispatcher, then shows it in the view.
 */
package sk.welviren.player.ui

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.welviren.player.data.Zone

suspend fun loadZoneQr(activity: PlayerActivity, zone: Zone, iv: ImageView) {
    // A null zone text falls back to a fixed URL.
    val bmp = withContext(Dispatchers.Default) { activity.makeQr(zone.text ?: "https://qr.example", 400) }
    // A null bitmap leaves the view's current image as it was.
    if (bmp != null) iv.setImageBitmap(bmp)
}
