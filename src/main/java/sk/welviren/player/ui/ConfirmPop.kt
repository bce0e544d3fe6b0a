/*
 * Reports a programmatic pop for the given fill token to the server on the IO dispatcher.
 */
package sk.welviren.player.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.ProgPopRequest

suspend fun confirmPop(deviceToken: String, fillToken: String) {
    // Any exception is discarded, so the caller gets no sign of failure.
    try {
        withContext(Dispatchers.IO) { ApiClient.api.programmaticPop(deviceToken, ProgPopRequest(fillToken)) }
    } catch (_: Exception) {}
}
