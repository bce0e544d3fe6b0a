/*
 * Requests a programmatic fill for the token and returns the server's response as is.
 */
package sk.welviren.player.ui

import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.ProgFillResponse

suspend fun requestProgrammaticFill(token: String): ProgFillResponse = ApiClient.api.programmaticRequest(token)
