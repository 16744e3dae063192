/*
 * Drives MainActivity end to end under Robolectric. The activity is built, and the Compose test
 * rule shows the composable it stored through setContent. The in-memory PpgServer, started once
 * with its address put in the ppg.baseUrl property, answers the app's network calls. Tests act
 * only through visible text: they type into labelled fields, click labels and poll with waitFor,
 * which also runs the main looper so coroutines and callbacks move on. Each test instance signs up
 * under a fresh email, so no two tests share an account on the shared server.
 */
package com.example.ppg

import android.Manifest.permission.*
import android.bluetooth.*
import android.bluetooth.le.ScanResult
import android.os.Looper
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import com.example.ppg.auth.TokenStore
import com.example.ppg.net.*
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import ppgserver.PpgServer

/** MainActivity as Android starts it, shown in Compose's test host, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createComposeRule()
    val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is created on first use, which start() reaches only after saving any
     * token.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val shown = mutableStateOf<MainActivity?>(null)
    val activity get() = controller.get()

    init {
        System.setProperty("ppg.baseUrl", server)
    }

    fun start(token: String? = null) {
        token?.let { TokenStore.save(app, it) }
        shown.value = activity
        // Keying on the shown activity drops all remembered state when a recreated activity takes
        // its place.
        compose.setContent { key(shown.value) { shown.value?.content?.invoke() } }
    }

    /** Runs the main looper until the condition holds (10 s at most); shows a recreated activity anew. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        compose.waitUntil {
            // The main looper does not run on its own here; idling it lets launched coroutines and
            // posted callbacks finish between checks.
            shadowOf(Looper.getMainLooper()).idle()
            // Read again on each poll, so an activity recreated by Sign out gets shown.
            shown.value = activity
            // Once the deadline passes, the failure message is the current status line.
            check(System.currentTimeMillis() < deadline) { activity.statusText.value }
            condition()
        }
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** A new user's token; password "secret". */
    fun signedIn(): String = runBlocking {
        ApiClient.api.register(RegisterRequest("Ada", email, "secret"))
        ApiClient.api.login(LoginRequest(email, "secret")).token!!
    }

    val email = "user${++users}@example.com"

    /** The README's start: the login screen, saved to target/screen.png. */
    @Test
    fun startsOnLogin() {
        start()
        waitForText("Remember me")
        ImageIO.write(compose.onRoot().captureToImage().toAwtImage(), "png", File("target/screen.png"))
    }

    @Test
    fun registerThenSignInRemembered() {
        start()
        click("Register")
        click("Create account")
        // The server refuses the empty form, and its message shows above the fields.
        waitForText("Name, email and password are required")
        type("Name", "Grace")
        type("Email", email)
        type("Password", "pw1")
        click("Create account")
        waitForText("Account created. Please sign in.")
        type("Email", email)
        type("Password", "pw1")
        click("Remember me")
        click("Sign in")
        waitForText("No uploads yet.")
        // With "Remember me" ticked, a token is kept after signing in.
        assert(TokenStore.get(app)!!.isNotEmpty())
    }

    @Test
    fun uploadsErrorOffersRetry() {
        start("not-a-token")
        // The server answers an unknown token with 401, which the uploads list reports.
        waitForText("Could not load uploads: HTTP 401 Unauthorized")
        click("Retry")
        waitForText("Retry")
    }

    @Test
    fun pingAndFileUris() {
        assertEquals("ok", runBlocking { ApiClient.api.ping() }.status)
        assertEquals("content://com.example.ppg.provider/files/a%20b.csv",
            FileProviderHelper.getUriForFile(app, File(app.filesDir, "a b.csv")).toString())
        assertEquals("file:///tmp/z.csv", FileProviderHelper.getUriForFile(app, File("/tmp/z.csv")).toString())
    }

    @Test
    fun scanConnectRecordUploadSignOutAndSignInAgain() {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        val sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("PPG-1") }
        // The sensor appears twice, so the list should hold two rows, and the first Connect
        // belongs to the sensor.
        listOf(sensor, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), sensor)
            .forEachIndexed { i, it -> scanner.addScanResult(ScanResult(it, null, -50 - i, 0)) }
        start(signedIn())
        click("Scan")
        waitForText("Allow Bluetooth access, then scan again.")
        // The first Scan finds neither permission granted and requests them in array order.
        assertEquals(BLUETOOTH_SCAN, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        click("Scan")
        waitForText("00:11:22:33:44:66")
        compose.onAllNodesWithText("Connect").assertCountEquals(2)[0].performClick()
        waitForText("Connecting to PPG-1…")
        assertTrue(scanner.scanCallbacks.isEmpty())

        // uuid(0xffe1) gives "0000ffe1-0000-1000-8000-00805f9b34fb", the same text as the
        // activity's data UUID.
        val uuid = { n: Int -> UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(n)) }
        val data = BluetoothGattCharacteristic(uuid(0xffe1), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        data.addDescriptor(BluetoothGattDescriptor(uuid(0x2902), 0))
        val gatt = shadowOf(sensor).bluetoothGatts[0]
        // Without this the shadow refuses to enable notifications locally, and the activity would
        // stop before "Receiving PPG data".
        shadowOf(gatt).allowCharacteristicNotification(data)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uuid(0xffe0), 0).apply { addCharacteristic(data) })
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitForText("Receiving PPG data")
        click("Upload")
        waitForText("Nothing recorded yet.")
        click("Start recording")
        // Calls the activity's callback directly with the single payload "1,2,…,150".
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, data, (1..150).joinToString(",").toByteArray())
        click("Stop recording")
        val csv = activity.filesDir.listFiles()!!.single()
        waitForText("Recorded 150 samples to ${csv.name}")
        assertEquals(listOf("ppg", "1", "2"), csv.readLines().take(3))
        click("Upload")
        waitForText("Pick a class first.")
        click("Walking")
        click("Upload")
        waitForText("Upload complete: ${csv.name}")
        waitForText("${csv.name} · Walking · 1 s", true)

        click("Sign out")
        waitForText("Remember me")
        type("Email", email)
        type("Password", "wrong")
        click("Sign in")
        waitFor { activity.statusText.value == "Invalid email or password" }
        // Sign out cleared the token, and a failed sign-in saves none.
        assertNull(TokenStore.get(app))
        // The field still holds "wrong", so it is cleared before retyping.
        compose.onNodeWithText("Password").performTextClearance()
        type("Password", "secret")
        click("Sign in")
        // The server keys uploads by email, so the new token still lists the earlier upload.
        waitForText("${csv.name} · Walking · 1 s", true)
        // Without "Remember me" the token is not stored.
        assertNull(TokenStore.get(app))
    }

    companion object {
        private var users = 0
        /**
         * Started once for all tests in the JVM, on a free loopback port.
         */
        val server by lazy { PpgServer().start() }
    }
}
