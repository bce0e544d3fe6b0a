/*
 * Takes a display device from unpaired to paired. If DeviceStore already reports a pairing, it
 * goes straight to PlayerActivity. Otherwise it shows a form for the server URL and pairing code,
 * which can be filled by hand, by a provisioning intent (at launch or through onNewIntent), or by
 * a provisioning file checked every 5 seconds. Both automatic sources go through applyProvision,
 * which fills the form and can call pair. A second path announces the device, shows the returned
 * code as a QR image and polls until it is claimed. Both paths end in goToPlayer.
 */
package sk.welviren.player.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sk.welviren.player.BuildConfig
import sk.welviren.player.data.AnnounceRequest
import sk.welviren.player.data.AnnounceStatusResponse
import sk.welviren.player.data.ApiClient
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.data.PairRequest
import sk.welviren.player.databinding.ActivityPairingBinding
import sk.welviren.player.system.Provision
import sk.welviren.player.system.Provisioning

class PairingActivity : AppCompatActivity() {

    private lateinit var store: DeviceStore
    private lateinit var binding: ActivityPairingBinding
    /**
     * Set while an automatic provisioning with a pairing code is running. While it is true,
     * applyProvision ignores new provisions and the file watcher stops. Only pair's failure
     * handler clears it.
     */
    private var provisioning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = DeviceStore(this)

        // Already paired → go straight to the player
        if (store.isPaired) {
            startActivity(Intent(this, PlayerActivity::class.java))
            finish()
            return
        }

        // The binding is created only after the paired check, so on the early-return path it is
        // never initialized.
        binding = ActivityPairingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A saved server URL takes precedence, and the built-in default appears only when nothing
        // was saved.
        binding.serverInput.setText(store.serverUrl ?: "https://api.signage.example/api/v1/")
        binding.pairButton.setOnClickListener { pair() }
        binding.qrButton.setOnClickListener { startQrRegistration() }

        // Auto-nastavenie: intent z adb alebo súbor zo servisného USB kľúča.
        val fromIntent = Provisioning.fromIntent(intent)
        // An intent provision takes precedence: the file watcher starts only when the launch
        // intent carries none.
        if (fromIntent != null) applyProvision(fromIntent) else watchProvisionFile()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A provisioning intent sent to the running activity goes through applyProvision, which
        // drops it while an automatic pairing is in progress.
        Provisioning.fromIntent(intent)?.let { applyProvision(it) }
    }

    /** Každých 5 s hľadá provizačný súbor. Ukončí sa po nájdení súboru,
     *  pri prebiehajúcom nastavení alebo po spárovaní. */
    private fun watchProvisionFile() {
        lifecycleScope.launch {
            // The provisioning and isPaired checks run before each scan, so a provision arriving
            // by intent stops the watcher on its next pass. File reading runs on IO, and the delay
            // is cancelled together with the lifecycle scope.
            while (isActive && !provisioning && !store.isPaired) {
                val p = withContext(Dispatchers.IO) { Provisioning.fromFiles(this@PairingActivity) }
                // The watcher ends after the first provision it finds, even one holding only a
                // server URL, and it is not restarted.
                if (p != null) { applyProvision(p); return@launch }
                delay(5000)
            }
        }
    }

    /** Aplikuje server a prípadný párovací kód. Počas prebiehajúceho
     *  nastavenia sa ďalšie provizácie ignorujú. */
    private fun applyProvision(p: Provision) {
        if (provisioning) return
        p.serverUrl?.let { binding.serverInput.setText(it) }
        if (p.pairingCode != null) {
            // Naplň kód a rovno paruj (ak pairing zlyhá, kód zostane vo formulári).
            provisioning = true
            binding.codeInput.setText(p.pairingCode)
            // Any source value other than "intent" is labelled as the USB key in the status text.
            binding.statusText.text = "Nastavenie z ${if (p.source != "intent") "USB kľúča" else "adb"} – párujem…"
            pair()
        } else {
            binding.statusText.text = "Adresa servera nastavená z ${if (p.source != "intent") "USB kľúča" else "adb"}"
        }
    }

    /**
     * Validates and saves the URL from the form and reconfigures ApiClient with it. Both pair and
     * startQrRegistration call this first, so requests target the URL currently shown. A blank
     * field returns false with a prompt.
     */
    private fun applyServer(): Boolean {
        val url = binding.serverInput.text.toString().trim()
        if (url.isEmpty()) {
            binding.statusText.text = "Zadaj adresu servera"
            return false
        }
        store.serverUrl = url
        ApiClient.configure(url)
        return true
    }

    private fun goToPlayer(token: String, screenId: String?) {
        // The credentials are saved before PlayerActivity starts, and finish removes this screen
        // from the back stack.
        store.deviceToken = token
        store.screenId = screenId
        startActivity(Intent(this, PlayerActivity::class.java))
        finish()
    }

    private fun pair() {
        if (!applyServer()) return
        // The code is trimmed and upper-cased, so " ab12 " is sent as "AB12".
        val code = binding.codeInput.text.toString().trim().uppercase()
        if (code.isEmpty()) {
            binding.statusText.text = "Zadaj párovací kód"
            return
        }

        binding.pairButton.isEnabled = false
        binding.statusText.text = "Párujem…"

        // The screen size in pixels is sent along with the device model and the app version.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)

        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.pair(
                        PairRequest(
                            pairingCode = code,
                            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                            screenWidth = metrics.widthPixels,
                            screenHeight = metrics.heightPixels,
                            appVersion = BuildConfig.VERSION_NAME
                        )
                    )
                }
                goToPlayer(resp.deviceToken, resp.screenId)
            } catch (e: Exception) {
                // Any failure of the call is shown as an invalid or expired code. The button is
                // re-enabled and provisioning is cleared, so a manual attempt or a new provision
                // can run.
                binding.statusText.text = "Neplatný alebo expirovaný kód"
                binding.pairButton.isEnabled = true
                provisioning = false
            }
        }
    }

    // ---------- new-instance registration ----------

    private fun startQrRegistration() {
        // Registration without a code: the server returns a code and a claim URL, which are shown
        // as text and as a 640-pixel QR image, and polling then waits for an administrator to
        // claim the device. The QR button stays disabled until a failure, an expiry or a tokenless
        // PAIRED response.
        if (!applyServer()) return

        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)

        binding.qrButton.isEnabled = false
        binding.statusText.text = ""

        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.announce(
                        AnnounceRequest(
                            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                            screenWidth = metrics.widthPixels,
                            screenHeight = metrics.heightPixels
                        )
                    )
                }
                binding.qrBox.visibility = View.VISIBLE
                binding.qrCodeText.text = resp.code
                // A WriterException from makeQr is caught by the same handler and reported as a
                // registration failure.
                binding.qrImage.setImageBitmap(makeQr(resp.claimUrl, 640))
                pollStatus(resp.code)
            } catch (e: Exception) {
                binding.statusText.text = "Registrácia zlyhala – skontroluj adresu servera"
                binding.qrButton.isEnabled = true
            }
        }
    }

    /**
     * Waits 3 seconds before every request, including the first. A failed request becomes null and
     * falls through to the waiting message, so transient errors just keep polling. Only PAIRED,
     * EXPIRED or lifecycle cancellation end the loop.
     */
    private fun pollStatus(code: String) {
        lifecycleScope.launch {
            while (isActive) {
                delay(3000)
                val resp: AnnounceStatusResponse? = try {
                    withContext(Dispatchers.IO) { ApiClient.api.announceStatus(code) }
                } catch (e: Throwable) {
                    null
                }
                when {
                    resp?.status == "PAIRED" -> {
                        // Without a token polling stops and the button allows a new registration.
                        val token = resp.deviceToken ?: run { binding.qrButton.isEnabled = true; return@launch }
                        goToPlayer(token, resp.screenId)
                        return@launch
                    }
                    resp?.status == "EXPIRED" -> {
                        binding.qrStatus.text = "Kód expiroval, skús znova"
                        binding.qrButton.isEnabled = true
                        return@launch
                    }
                    else -> binding.qrStatus.text = "Čakám na priradenie v administrácii…"
                }
            }
        }
    }

    companion object {
        /** Render a QR code bitmap via ZXing. */
        @Throws(WriterException::class)
        fun makeQr(content: String, size: Int): Bitmap {
            // ZXing returns a size-by-size bit matrix, and each set bit becomes a black pixel.
            // RGB_565 is enough because only two colours are drawn. At size 640 this makes 409,600
            // setPixel calls.
            val bits = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (bits[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        }
    }
}
