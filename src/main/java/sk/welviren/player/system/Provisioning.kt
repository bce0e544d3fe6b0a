package sk.welviren.player.system

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.File

/**
 * Zero-touch (no-camera) claiming, from two sources:
 *
 *  1. fromIntent  — a launch intent carrying `serverUrl` / `pairingCode` extras.
 *
 *  2. fromFiles   — a `digtria.json` placed onto external app storage or a mounted volume
 *     (e.g. a USB stick).
 */
object Provisioning {

    const val FILE = "digtria.json"

    /** Read a provisioning Intent's extras, or null if none present. */
    fun fromIntent(intent: Intent?): Provision? {
        val url = intent?.getStringExtra("serverUrl")?.trim().orEmpty()
        val code = intent?.getStringExtra("pairingCode")?.trim().orEmpty()
        // A provision needs at least one field; either may still be null.
        if (url.isEmpty() && code.isEmpty()) return null
        return Provision(url.ifEmpty { null }, code.ifEmpty { null }, source = "intent")
    }

    /** Scan likely locations for a `digtria.json`. Returns the first one that carries usable data. */
    fun fromFiles(ctx: Context): Provision? {
        for (f in candidates(ctx)) {
            // A missing, unreadable or malformed file is skipped rather than aborting the scan.
            val prov = runCatching { parse(f.readText(), f.path) }.getOrNull() ?: continue
            if (prov.serverUrl != null || prov.pairingCode != null) return prov
        }
        return null
    }

    private fun parse(text: String, source: String): Provision {
        val o = JSONObject(text)
        // optString yields an empty string for an absent key, so absent, blank and whitespace-only
        // values all become null.
        fun str(key: String) = o.optString(key).trim().ifEmpty { null }
        // The pairing code is upper-cased here but not in fromIntent.
        return Provision(str("serverUrl"), str("pairingCode")?.uppercase(), source)
    }

    private fun candidates(ctx: Context): List<File> {
        val out = mutableListOf<File>()
        // App-specific external dir.
        ctx.getExternalFilesDir(null)?.let { out += File(it, FILE) }
        // Volumes under common mount points for removable media.
        val roots = listOf("/storage", "/mnt/usb_storage", "/mnt/media_rw", "/mnt/usb")
        val vols = mutableListOf<File>()
        for (root in roots) {
            val entries = runCatching { File(root).listFiles()?.toList() }.getOrNull() ?: continue
            for (f in entries) {
                // Skips the internal emulated storage and the self link so only real mounted
                // volumes are scanned.
                if (f.name != "emulated" && f.name != "self" && f.isDirectory) vols += f
            }
        }
        for (v in vols) {
            out += File(v, FILE)
        }
        // Keeps only readable regular files; a path that throws on access counts as absent, so the
        // order is the app dir first, then volumes in root order.
        return out.filter { runCatching { it.isFile && it.canRead() }.getOrDefault(false) }
    }
}
