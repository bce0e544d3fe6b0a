/*
 * Fetches the ticker response for the token; any errors reach the caller.
 */
package sk.welviren.player.ui

import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.TickerResponse

suspend fun fetchTickerForFillZones(token: String): TickerResponse = ApiClient.api.ticker(token)
