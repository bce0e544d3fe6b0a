/*
 * Holds a server URL and pairing code, plus where they came from.
 */
package sk.welviren.player.system

data class Provision(val serverUrl: String?, val pairingCode: String?, val source: String)
