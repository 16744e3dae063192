/*
 * A no-argument callback that stops the activity's scan and then connects to the given device, in
 * that order.
 */
package com.example.ppg

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice

internal class StopScanAndConnect(
    private val activity: MainActivity,
    private val device: BluetoothDevice,
) : Function0<Unit> {
    @SuppressLint("MissingPermission")
    override fun invoke() {
        activity.stopScan()
        activity.connectToDevice(device)
    }
}
