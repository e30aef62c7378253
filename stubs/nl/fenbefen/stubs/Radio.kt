// Stand-in for the phone's Bluetooth radio (a device), as Robolectric shadows. An advertisement
// that this run starts goes on the air as the bytes a radio sends (advertising data and scan
// response, 31 bytes each at most), and every scan of this run that is running, or starts while
// it is on, gets it as a scan result when one of its filters matches. An L2CAP channel is a TCP
// connection on this machine's loopback: the channel's PSM is the port it listens on.
package nl.fenbefen.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

object Radio {
    /** The address that this phone's radio sends from. */
    const val ADDRESS = "02:00:00:00:00:01"
    private val advertisements = ConcurrentHashMap<AdvertiseCallback, ScanRecord>()
    private val scans = ConcurrentHashMap<ScanCallback, List<ScanFilter>>()

    private fun device() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)

    /** The AD structures of [data]: service data under 128-bit UUIDs, manufacturer data. */
    private fun air(data: AdvertiseData?): ByteArray {
        val out = ByteArrayOutputStream()
        fun structure(type: Int, body: ByteArray) { out.write(body.size + 1); out.write(type); out.write(body) }
        data?.serviceData?.forEach { (uuid, bytes) ->
            val id = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.uuid.leastSignificantBits).putLong(uuid.uuid.mostSignificantBits).array()
            structure(0x21, id + bytes)
        }
        data?.manufacturerSpecificData?.let { all ->
            for (i in 0 until all.size()) structure(0xFF, byteArrayOf(all.keyAt(i).toByte(), (all.keyAt(i) shr 8).toByte()) + all.valueAt(i))
        }
        return out.toByteArray()
    }

    private fun deliver(callback: ScanCallback, filters: List<ScanFilter>, record: ScanRecord) {
        val result = ScanResult(device(), record, -50, SystemClock.elapsedRealtimeNanos())
        if (filters.isEmpty() || filters.any { it.matches(result) }) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    @Implements(BluetoothLeAdvertiser::class)
    class Advertiser {
        @Implementation
        fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, scanResponse: AdvertiseData?, callback: AdvertiseCallback) {
            val packets = listOf(air(data), air(scanResponse))
            if (packets.any { it.size > 31 }) return callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE)
            val record = ScanRecord.parseFromBytes(packets[0] + packets[1])
            advertisements[callback] = record
            callback.onStartSuccess(settings)
            for ((scan, filters) in scans) deliver(scan, filters, record)
        }

        @Implementation
        fun stopAdvertising(callback: AdvertiseCallback) { advertisements.remove(callback) }
    }

    @Implements(BluetoothLeScanner::class)
    class Scanner {
        @Implementation
        fun startScan(filters: List<ScanFilter>?, settings: ScanSettings?, callback: ScanCallback) {
            scans[callback] = filters.orEmpty()
            for (record in advertisements.values) deliver(callback, filters.orEmpty(), record)
        }

        @Implementation
        fun stopScan(callback: ScanCallback) { scans.remove(callback) }
    }

    @Implements(BluetoothServerSocket::class)
    class Channel {
        private val listening by lazy { ServerSocket(0, 50, InetAddress.getLoopbackAddress()) }

        @Implementation
        fun getPsm(): Int = listening.localPort

        @Implementation
        fun accept(timeout: Int): BluetoothSocket {
            listening.soTimeout = maxOf(timeout, 0)
            val connection = listening.accept()
            return device().createInsecureL2capChannel(listening.localPort).also { Shadow.extract<Connection>(it).socket = connection }
        }

        @Implementation
        fun close() = listening.close()
    }

    @Implements(BluetoothSocket::class)
    class Connection {
        @RealObject private lateinit var real: BluetoothSocket
        var socket: Socket? = null

        @Implementation
        fun connect() { socket = Socket(InetAddress.getLoopbackAddress(), ReflectionHelpers.getField<Int>(real, "mPort")) }

        @Implementation
        fun getInputStream(): InputStream = socket!!.getInputStream()

        @Implementation
        fun getOutputStream(): OutputStream = socket!!.getOutputStream()

        @Implementation
        fun close() { socket?.close() }
    }
}
