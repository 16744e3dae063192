/*
 * Hosts the Compose UI and the Bluetooth LE path from scan to upload. Scan fills the device list,
 * and Connect opens a GATT link whose service discovery turns on PPG notifications. While
 * recording is on, the integers in each notification are appended to samples. Stop writes them to
 * a CSV whose file and count feed the Upload button, which sends them with the picked class and
 * then reloads the uploads list. GATT callbacks and UI handlers share samples, so every access
 * locks it, and every step reports through statusText.
 */
package com.example.ppg

import android.Manifest.permission.*
import android.bluetooth.*
import android.bluetooth.le.*
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.unit.dp
import com.example.ppg.auth.TokenStore
import com.example.ppg.net.*
import java.io.File
import java.util.UUID
import kotlinx.coroutines.*

class MainActivity : ComponentActivity() {
    enum class Screen { LOGIN, REGISTER, HOME }

    // Shown above every screen and read by the tests.
    val statusText = mutableStateOf("")

    // Main-thread scope, so loadUploads callbacks and upload results can write Compose state
    // directly.
    private val scope = MainScope()
    private val devices = mutableStateListOf<BluetoothDevice>()
    private val recording = mutableStateOf(false)
    // Filled from GATT callbacks, and read and cleared from the UI.
    private val samples = mutableListOf<Int>()
    private var lastCsv: File? = null
    // lastCsv stays null until the first Stop, and Upload reports that as nothing recorded.
    private var lastCount = 0

    private val scanner get() = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Column(Modifier.padding(16.dp)) {
                    Text(statusText.value)
                    MainActivityContent(this@MainActivity)
                }
            }
        }
    }

    /** Asks my_sessions.php for the user's uploads; the callback runs on the main thread. */
    fun loadUploads(token: String, limit: Int = 50, callback: (List<SessionItem>?, String?) -> Unit) {
        scope.launch {
            try {
                val res = ApiClient.api.mySessions(ApiClient.bearer(token), limit)
                if (res.status == "ok") callback(res.sessions, null) else callback(null, "Could not load uploads")
            } catch (e: Exception) {
                // A rejected token ends up here; the tests expect "Could not load uploads: HTTP
                // 401 Unauthorized".
                callback(null, "Could not load uploads: ${e.message}")
            }
        }
    }

    @Composable
    fun AuthenticatedBleUI(token: String) {
        val uploads = remember { mutableStateOf<List<SessionItem>>(emptyList()) }
        val uploadsLoading = remember { mutableStateOf(true) }
        val uploadsError = remember { mutableStateOf<String?>(null) }
        val classes = remember { mutableStateOf<List<ClassItem>>(emptyList()) }
        val picked = remember { mutableStateOf<ClassItem?>(null) }
        // On failure the list is emptied, so no older list shows beside a new error.
        val reload = {
            loadUploads(token) { items, err ->
                uploadsLoading.value = false
                uploadsError.value = err
                uploads.value = items ?: emptyList()
            }
        }
        // Runs once per token. reload launches on the activity's scope, so only the classes
        // request belongs to this effect, and if it fails the chips stay empty.
        LaunchedEffect(token) {
            reload()
            try {
                classes.value = ApiClient.api.classes(ApiClient.bearer(token)).classes
            } catch (e: Exception) {
                statusText.value = "Could not load classes: ${e.message}"
            }
        }
        Column {
            Row {
                Button(onClick = { startScan() }) { Text("Scan") }
                // With the stored token cleared, recreate() starts the activity afresh at the
                // login screen, as the test shows.
                Button(onClick = {
                    TokenStore.clear(this@MainActivity)
                    recreate()
                }) { Text("Sign out") }
            }
            for (device in devices) {
                Row {
                    Text(device.name ?: device.address)
                    Button(onClick = StopScanAndConnect(this@MainActivity, device)) { Text("Connect") }
                }
            }
            Row {
                // Start clears old samples before turning recording on, so the next CSV holds only
                // this run.
                if (recording.value) Button(onClick = { stopRecording() }) { Text("Stop recording") }
                else Button(onClick = {
                    synchronized(samples) { samples.clear() }
                    recording.value = true
                    statusText.value = "Recording…"
                }) { Text("Start recording") }
                Button(onClick = {
                    val file = lastCsv
                    val cls = picked.value
                    when {
                        file == null -> statusText.value = "Nothing recorded yet."
                        cls == null -> statusText.value = "Pick a class first."
                        else -> scope.launch {
                            // The duration is a whole-number division: 150 samples give 1, and
                            // fewer than 100 give 0. The list reloads only after a successful
                            // upload.
                            uploadPpgCoroutine(file, cls.id, 100, lastCount / 100, token) { ok, msg ->
                                statusText.value = msg
                                if (ok) reload()
                            }
                        }
                    }
                }) { Text("Upload") }
            }
            Row {
                for (cls in classes.value) {
                    FilterChip(picked.value == cls, { picked.value = cls }, label = { Text(cls.name) })
                }
            }
            // Built once per token and kept across recompositions; it shares the state that reload
            // writes.
            remember(token) { AuthenticatedBleUiContent(uploadsLoading, uploadsError, this@MainActivity, token, uploads) }
                .Content()
        }
    }

    fun startScan() {
        // If either permission is missing, both are requested and the method stops; nothing scans
        // until Scan is pressed again.
        if (BLE_PERMISSIONS.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            statusText.value = "Allow Bluetooth access, then scan again."
            requestPermissions(BLE_PERMISSIONS, 1)
            return
        }
        devices.clear()
        // stopScan must get this same callback object to end the scan.
        scanner?.startScan(scanCallback)
        statusText.value = "Scanning…"
    }

    fun stopScan() {
        scanner?.stopScan(scanCallback)
    }

    fun connectToDevice(device: BluetoothDevice) {
        statusText.value = "Connecting to ${device.name ?: device.address}…"
        device.connectGatt(this, false, gattCallback)
    }

    /** Writes the samples to a CSV in the app's files: a header `ppg`, then a sample a line. */
    private fun stopRecording() {
        recording.value = false
        // Copied under the lock so the file write does not hold it.
        val data = synchronized(samples) { samples.toList() }
        val file = File(filesDir, "ppg_${System.currentTimeMillis()}.csv")
        // Samples 1 and 2 give the lines ppg, 1 and 2, followed by a final newline.
        file.writeText((listOf("ppg") + data).joinToString("\n", postfix = "\n"))
        lastCsv = file
        lastCount = data.size
        statusText.value = "Recorded ${data.size} samples to ${file.name}"
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Devices advertise over and over, so this check keeps one row per device; three
            // results for two addresses give two rows.
            if (result.device !in devices) devices.add(result.device)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                statusText.value = "Connected to ${g.device.name ?: g.device.address}"
                g.discoverServices()
            } else statusText.value = "Disconnected"
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val data = g.getService(PPG_SERVICE)?.getCharacteristic(PPG_DATA)
            // Returns with no status change when the service or characteristic is absent or
            // notifications cannot be enabled locally.
            if (data == null || !g.setCharacteristicNotification(data, true)) return
            // Enabling notifications locally only lets the app accept them; the peripheral starts
            // sending once its client configuration descriptor holds the enable value.
            g.writeDescriptor(data.getDescriptor(CLIENT_CONFIG), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            statusText.value = "Receiving PPG data"
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (recording.value) synchronized(samples) {
                // The bytes are read as UTF-8 text and split on commas, and only pieces that parse
                // as integers are kept: "12, 7,x,9" appends 12, 7 and 9.
                String(value, Charsets.UTF_8).split(',').mapNotNullTo(samples) { it.trim().toIntOrNull() }
            }
        }
    }

    companion object {
        private val BLE_PERMISSIONS = arrayOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        private val PPG_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val PPG_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
