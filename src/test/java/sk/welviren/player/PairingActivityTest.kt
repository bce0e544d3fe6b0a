package sk.welviren.player

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.welviren.player.data.DeviceStore
import sk.welviren.player.ui.PairingActivity
import sk.welviren.player.ui.PlayerActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PairingActivityTest {

    private var status = "PENDING"
    private var token = "\"tok-2\""
    private val backend = Backend { req ->
        when {
            req.path == "/api/v1/device/pair" && req.body.clone().readUtf8().contains("\"ABC123\"") ->
                json("""{"deviceToken":"tok-1","screenId":"scr-1","name":null,"orientation":null}""")
            req.path == "/api/v1/device/announce" -> json("""{"code":"QR7","claimUrl":"http://127.0.0.1/claim/QR7","expiresAt":null}""")
            req.path == "/api/v1/device/announce-status?code=QR7" ->
                json("""{"status":"$status","deviceToken":$token,"screenId":"scr-2"}""")
            else -> json("{}", 404)
        }
    }
    private val store = DeviceStore(RuntimeEnvironment.getApplication())

    @After
    fun stop() = backend.server.shutdown()

    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(PairingActivity::class.java, intent).setup().get()

    private fun startedPlayer(a: PairingActivity) =
        shadowOf(a).peekNextStartedActivity()?.component?.className == PlayerActivity::class.java.name

    private fun text(a: PairingActivity, id: Int) = a.findViewById<android.widget.TextView>(id)!!.text.toString()

    private fun fill(a: PairingActivity, server: String, code: String) {
        a.findViewById<android.widget.EditText>(R.id.serverInput)!!.setText(server)
        a.findViewById<android.widget.EditText>(R.id.codeInput)!!.setText(code)
    }

    @Test
    fun pairByCodeStoresTokenAndOpensPlayer() {
        val a = start()
        fill(a, backend.url(), " abc123 ")
        a.findViewById<View>(R.id.pairButton)!!.performClick()
        waitUntil { startedPlayer(a) }
        assertEquals("tok-1", store.deviceToken)
        assertEquals("scr-1", store.screenId)
        assertEquals(backend.url(), store.serverUrl)
        assertTrue(backend.sent("POST /api/v1/device/pair").single().contains("\"pairingCode\":\"ABC123\""))
    }

    @Test
    fun pairByCodeLeavesAMessageForEachFault() {
        val a = start()
        fill(a, "", "ABC123")
        a.findViewById<View>(R.id.pairButton)!!.performClick()
        assertEquals("Zadaj adresu servera", text(a, R.id.statusText))
        fill(a, backend.url(), "")
        a.findViewById<View>(R.id.pairButton)!!.performClick()
        assertEquals("Zadaj párovací kód", text(a, R.id.statusText))
        fill(a, backend.url(), "WRONG")
        a.findViewById<View>(R.id.pairButton)!!.performClick()
        waitUntil { text(a, R.id.statusText) == "Neplatný alebo expirovaný kód" }
        assertTrue(a.findViewById<View>(R.id.pairButton)!!.isEnabled)
        assertNull(store.deviceToken)
    }

    @Test
    fun qrRegistrationShowsCodeAndOpensPlayerWhenPaired() {
        val a = start()
        fill(a, backend.url(), "")
        a.findViewById<View>(R.id.qrButton)!!.performClick()
        waitUntil { text(a, R.id.qrCodeText) == "QR7" }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qrBox)!!.visibility)
        waitUntil { advance(1000); text(a, R.id.qrStatus) == "Čakám na priradenie v administrácii…" }
        status = "PAIRED"
        waitUntil { advance(1000); startedPlayer(a) }
        assertEquals("tok-2", store.deviceToken)
        assertEquals("scr-2", store.screenId)
    }

    @Test
    fun qrRegistrationCanStartAgainWhenTheCodeExpiredOrCameWithoutToken() {
        status = "EXPIRED"
        val a = start()
        fill(a, backend.url(), "")
        a.findViewById<View>(R.id.qrButton)!!.performClick()
        waitUntil { advance(1000); text(a, R.id.qrStatus) == "Kód expiroval, skús znova" }
        assertTrue(a.findViewById<View>(R.id.qrButton)!!.isEnabled)
        status = "PAIRED"
        token = "null"
        a.findViewById<View>(R.id.qrButton)!!.performClick()
        assertFalse(a.findViewById<View>(R.id.qrButton)!!.isEnabled)
        waitUntil { advance(1000); a.findViewById<View>(R.id.qrButton)!!.isEnabled }
        assertFalse(startedPlayer(a))
        assertNull(store.deviceToken)
    }

    @Test
    fun launchExtrasPairAtOnceOrOnlySetTheServer() {
        val only = start(Intent().putExtra("serverUrl", backend.url()))
        assertEquals(backend.url(), text(only, R.id.serverInput))
        assertEquals("Adresa servera nastavená z adb", text(only, R.id.statusText))

        val a = start(Intent().putExtra("serverUrl", backend.url()).putExtra("pairingCode", "ABC123"))
        waitUntil { startedPlayer(a) }
        assertEquals("tok-1", store.deviceToken)
    }

    @Test
    fun provisioningFileOnExternalStoragePairs() {
        val app = RuntimeEnvironment.getApplication()
        File(app.getExternalFilesDir(null), "digtria.json")
            .writeText("""{"serverUrl":"${backend.url()}","pairingCode":" abc123 "}""")
        val a = start()
        waitUntil { startedPlayer(a) }
        assertEquals("tok-1", store.deviceToken)
        assertEquals(backend.url(), store.serverUrl)
    }

    @Test
    fun pairedStartGoesStraightToPlayer() {
        store.deviceToken = "tok-0"
        val a = start()
        assertTrue(startedPlayer(a))
        assertTrue(a.isFinishing)
    }
}
