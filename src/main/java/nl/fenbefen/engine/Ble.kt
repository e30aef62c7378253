package nl.fenbefen.engine

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

// Groepen via Bluetooth. De host zendt via BLE de groepscode en het nummer van
// een open L2CAP-kanaal uit; de volger zoekt die uitzending en verbindt over
// dat kanaal (Android 10+).
//
// De uitgezonden data staat in het service-data-veld: 4 tekens code en 2 bytes
// kanaal. Op ChromeOS gaat ze onder SERVICE_ARC, met "NT" ervoor.
object Ble {

    private val SERVICE = ParcelUuid.fromString("7c2f1b6e-5d3a-4f7e-9a61-3e0b8c4d2a17")

    // Service-UUID voor hosts op ChromeOS; de service-data begint dan met ARC_PREFIX.
    private val SERVICE_ARC = ParcelUuid.fromString("0000fff7-0000-1000-8000-00805f9b34fb")

    // Voorvoegsel van de service-data onder SERVICE_ARC.
    private val ARC_PREFIX = "NT".toByteArray(Charsets.US_ASCII)

    // Laatst geziene host per code, met het tijdstip waarop hij gezien werd.
    private const val SEEN_MS = 20_000L
    private val seen = ConcurrentHashMap<String, Pair<Found, Long>>()

    // De hostnaam gaat als manufacturer data met dit id in de scan-response,
    // ingekort tot hoogstens NAME_BYTES bytes.
    private const val NAME_ID = 0xFFFF
    /**
     * Together with the length, type and 2-byte id (4 bytes), 26 bytes still fit in the 31-byte
     * scan response.
     */
    private const val NAME_BYTES = 26

    private fun payload(record: ScanRecord): ByteArray? {
        record.getServiceData(SERVICE)?.let {
            // Longer data is accepted, but readers only use the first 6 bytes.
            return if (it.size >= 6) it else null
        }
        record.getServiceData(SERVICE_ARC)?.let { data ->
            if (data.size >= 8 && data[0] == ARC_PREFIX[0] && data[1] == ARC_PREFIX[1])
                // Strips the prefix so both services give the same 6-byte layout.
                return data.copyOfRange(2, 8)
        }
        return null
    }

    private fun remember(data: ByteArray, device: BluetoothDevice) {
        val code = String(data, 0, 4, Charsets.US_ASCII)
        // The channel is big-endian and unsigned. Without the mask, bytes 80 81 would give -32639
        // instead of 32897.
        val psm = ByteBuffer.wrap(data, 4, 2).short.toInt() and 0xFFFF
        seen[code] = Pair(Found(device, psm), SystemClock.elapsedRealtime())
    }

    private fun recent(code: String): Found? {
        val hit = seen[code] ?: return null
        // elapsedRealtime keeps running through sleep and does not change with the wall clock, so
        // the age stays correct.
        return if (SystemClock.elapsedRealtime() - hit.second <= SEEN_MS) hit.first else null
    }

    private fun nameData(host: String): AdvertiseData {
        var bytes = host.trim().toByteArray(Charsets.UTF_8)
        if (bytes.size > NAME_BYTES) {
            // knip netjes op een teken: schuif terug zolang de byte op de
            // knip-positie een UTF-8-vervolgbyte is.
            var cut = NAME_BYTES
            // Example: 25 ASCII bytes followed by "é" (C3 A9) is 27 bytes. Index 26 holds A9, a
            // continuation byte, so the cut moves to 25 and the whole "é" is dropped. Reading
            // bytes[NAME_BYTES] is in range because size > NAME_BYTES here.
            while (cut > 0 && (bytes[cut].toInt() and 0xC0) == 0x80) cut--
            bytes = bytes.copyOf(cut)
        }
        return AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(NAME_ID, bytes)
            .build()
    }

    private fun adapter(ctx: Context): BluetoothAdapter {
        // The L2CAP channel calls exist from API 29 onward.
        if (Build.VERSION.SDK_INT < 29)
            error("Een groep via Bluetooth kan vanaf Android 10.")
        val a = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
            ?: error("Dit toestel heeft geen Bluetooth.")
        if (!a.isEnabled) error("Zet Bluetooth aan en probeer het opnieuw.")
        return a
    }

    // ── Host (Android) ───────────────────────────────────────────────────────

    class Server(
        val socket: android.bluetooth.BluetoothServerSocket,
        private val advertiser: android.bluetooth.le.BluetoothLeAdvertiser,
        private val settings: AdvertiseSettings,
        private val data: AdvertiseData,
        private var callback: AdvertiseCallback,
        private var name: String,
    ) {
        private var pending: java.util.concurrent.ScheduledFuture<*>? = null
        private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
        /** Wacht op de volgende volger. */
        fun accept(): Link = Link.of(socket.accept())
        /** Zend na 800 ms opnieuw uit met de nieuwe hostnaam; een nieuwere
         *  naam binnen die tijd vervangt de vorige. */
        @Synchronized
        fun rename(host: String) {
            if (host == name) return
            name = host
            pending?.cancel(false)
            pending = timer.schedule({
                // Here "this" is the Server, so this shares the lock with rename() and close().
                synchronized(this) {
                    runCatching { advertiser.stopAdvertising(callback) }
                    // stopAdvertising is keyed by the callback, so every restart needs its own
                    // object, and close() stops the current one.
                    callback = object : AdvertiseCallback() {}
                    runCatching { advertiser.startAdvertising(settings, data, nameData(host), callback) }
                }
            }, 800, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        fun close() {
            // cancel(false) does not interrupt a restart that is already running. Taking the lock
            // waits for it, so the stop below hits the callback that restart just set.
            pending?.cancel(false); timer.shutdown()
            synchronized(this) { runCatching { advertiser.stopAdvertising(callback) } }
            runCatching { socket.close() }
        }
    }

    /** Zend de groepscode en het L2CAP-kanaal uit en luister naar volgers. */
    fun open(ctx: Context, code: String, host: String): Server {
        if (Build.VERSION.SDK_INT < 29)
            error("Een groep via Bluetooth kan vanaf Android 10.")
        val bt = adapter(ctx)
        val advertiser = bt.bluetoothLeAdvertiser
            ?: error("Dit toestel kan geen groep via Bluetooth aanbieden.")
        val socket = bt.listenUsingInsecureL2capChannel()
        // The code must be exactly 4 ASCII bytes, because payload readers take bytes 0..3 as code
        // and bytes 4..5 as channel.
        val payload = ByteBuffer.allocate(6)
            .put(code.toByteArray(Charsets.US_ASCII))
            .putShort(socket.psm.toShort())
            .array()
        val adData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .apply {
                if (Toestel.chromeos(ctx))
                    // The prefix plus the payload makes 8 bytes, which is what payload() requires
                    // under SERVICE_ARC.
                    addServiceData(SERVICE_ARC, ARC_PREFIX + payload)
                else
                    addServiceData(SERVICE, payload)
            }
            .build()
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        val started = CountDownLatch(1)
        var error: Int? = null
        val cb = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) { started.countDown() }
            override fun onStartFailure(errorCode: Int) { error = errorCode; started.countDown() }
        }
        // De hostnaam gaat mee in de scan-response.
        advertiser.startAdvertising(settings, adData, nameData(host), cb)
        // After a timeout, error stays null and the server is still returned. The latch also makes
        // the callback's write to error visible here.
        val gestart = started.await(3, java.util.concurrent.TimeUnit.SECONDS)
        Log.i("FenbefenGroep", "uitzenden: " +
            (if (!gestart) "geen antwoord" else error?.let { "fout $it" } ?: "gestart") +
                ", kanaal ${socket.psm}")
        error?.let {
            // Frees the listening channel before the failure is reported.
            runCatching { socket.close() }
            throw IllegalStateException("Groep via Bluetooth starten mislukt (fout $it). Probeer het opnieuw.")
        }
        return Server(socket, advertiser, settings, adData, cb, host)
    }

    // ── Volger (Android) ─────────────────────────────────────────────────────

    /** Een bereikbare groep — code en hostnaam uit de uitzending */
    class Nearby(val code: String, val host: String)

    /** Zoek zo lang als [millis] duurt naar alle bereikbare groepen. */
    fun nearby(ctx: Context, millis: Long): List<Nearby> {
        val scanner = adapter(ctx).bluetoothLeScanner
            ?: error("Dit toestel kan niet zoeken via Bluetooth.")
        val found = ConcurrentHashMap<String, Nearby>()
        val error = AtomicReference<Int?>() // set on the scan callback thread, read after the sleep
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = payload(result.scanRecord ?: return) ?: return
                remember(data, result.device)
                val code = String(data, 0, 4, Charsets.US_ASCII)
                // Zonder naam in dit pakket blijft de eerder geziene naam staan.
                val host = result.scanRecord?.getManufacturerSpecificData(NAME_ID)
                    ?.toString(Charsets.UTF_8) ?: found[code]?.host ?: ""
                found[code] = Nearby(code, host)
            }
            override fun onScanFailed(errorCode: Int) { error.set(errorCode) }
        }
        // Een filter voor gewone hosts en een voor ChromeOS-hosts
        val filters = listOf(
            android.bluetooth.le.ScanFilter.Builder().setServiceData(SERVICE, ByteArray(0)).build(),
            android.bluetooth.le.ScanFilter.Builder()
                .setServiceData(SERVICE_ARC, ARC_PREFIX).build(),
        )
        val settings = android.bluetooth.le.ScanSettings.Builder()
            .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(filters, settings, callback)
        Thread.sleep(millis)
        runCatching { scanner.stopScan(callback) }
        error.get()?.let { throw IllegalStateException("Zoeken via Bluetooth mislukt (fout $it). Probeer het opnieuw.") }
        /**
         * Sorted by host name, ignoring case. Groups without a name come first.
         */
        return found.values.sortedBy { it.host.lowercase() }
    }

    class Found(val device: BluetoothDevice, val psm: Int)

    /** Zoek de host met [code]. [fresh] = negeer een recent gezien resultaat en zoek opnieuw */
    fun find(ctx: Context, code: String, fresh: Boolean = false): Found {
        val scanner = adapter(ctx).bluetoothLeScanner
            ?: error("Dit toestel kan niet zoeken via Bluetooth.")
        /**
         * With fresh set, only sightings recorded after this point can serve as the fallback
         * below.
         */
        if (fresh) seen.remove(code) else recent(code)?.let { return it }
        val done = CountDownLatch(1)
        var result: Found? = null
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, r: ScanResult) {
                val data = payload(r.scanRecord ?: return) ?: return
                remember(data, r.device)
                // Only the first match counts, but later results still refresh seen.
                if (result != null) return
                if (String(data, 0, 4, Charsets.US_ASCII) == code) {
                    result = Found(r.device, ByteBuffer.wrap(data, 4, 2).short.toInt() and 0xFFFF)
                    done.countDown()
                }
            }
            override fun onScanFailed(errorCode: Int) {
                Log.w("FenbefenGroep", "zoeken via Bluetooth mislukt: fout $errorCode")
                // A failed scan ends the wait early. The fallback to seen still applies.
                done.countDown()
            }
        }
        val codeBytes = code.toByteArray(Charsets.US_ASCII)
        val filters = listOf(
            android.bluetooth.le.ScanFilter.Builder().setServiceData(SERVICE, codeBytes).build(),
            android.bluetooth.le.ScanFilter.Builder()
                .setServiceData(SERVICE_ARC, ARC_PREFIX + codeBytes).build(),
        )
        val settings = android.bluetooth.le.ScanSettings.Builder()
            .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        scanner.startScan(filters, settings, callback)
        /**
         * The await result is ignored. On a timeout, result stays null and the cached sighting is
         * tried.
         */
        done.await(15, java.util.concurrent.TimeUnit.SECONDS)
        runCatching { scanner.stopScan(callback) }
        val hint = if (Build.VERSION.SDK_INT < 31)
            " Zet ook locatie aan (Android vraagt dat bij oudere versies)." else ""
        // Niet gevonden in deze scan: neem een host die de laatste 3 minuten gezien is.
        return result ?: seen[code]?.takeIf {
            // Before scanning, only a hit up to SEEN_MS (20 s) old skips the scan. After a scan
            // without a result, a hit up to 3 minutes old is accepted.
            SystemClock.elapsedRealtime() - it.second <= 3 * 60_000L
        }?.first ?: throw IllegalStateException(
            "Geen groep met code $code gevonden via Bluetooth. Controleer of Bluetooth aan staat en je binnen ± 10 meter van de host bent.$hint")
    }

    /** Open het L2CAP-kanaal naar een gevonden host. */
    fun connect(found: Found): Link {
        if (Build.VERSION.SDK_INT < 29)
            error("Een groep via Bluetooth kan vanaf Android 10.")
        val socket = found.device.createInsecureL2capChannel(found.psm)
        // This blocks until the channel is open, or it throws.
        socket.connect()
        return Link.of(socket)
    }

}
