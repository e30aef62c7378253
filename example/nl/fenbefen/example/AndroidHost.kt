package nl.fenbefen.example

import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Looper
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import nl.fenbefen.engine.FenbefenEngineModule
import nl.fenbefen.stubs.OpusCodec
import nl.fenbefen.stubs.WavMicrophone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host's part, on Robolectric as Android: the Expo stand-in creates the module with the app's
 * context, the permissions that the manifest asks are granted as a user would, the services that
 * the module starts are started and stopped as Android would, and events and notifications are
 * handed to [print].
 */
class AndroidHost(microphone: String? = null, private val print: (String) -> Unit = {}) {
    class Rejection(val code: String, message: String?) : Exception(message)

    val app: Application = RuntimeEnvironment.getApplication()
    val module = FenbefenEngineModule()
    val events: MutableList<Pair<String, Map<String, Any?>>> = java.util.concurrent.CopyOnWriteArrayList()
    val pending = AtomicInteger()
    private val services = HashMap<String, ServiceController<Service>>()
    private val notifications = HashMap<Int, String>()
    private val expo: ModuleHost

    init {
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked.orEmpty())
        microphone?.let { WavMicrophone.use(it) }
        OpusCodec.install()
        // Bluetooth is on, as the user would have switched it on.
        @Suppress("DEPRECATION") app.getSystemService(BluetoothManager::class.java)!!.adapter.enable()
        // The phone's storage reports this machine's free space.
        val disk = java.io.File("/")
        ShadowStatFs.registerStats("/", (disk.totalSpace / 4096).toInt(), (disk.freeSpace / 4096).toInt(), (disk.usableSpace / 4096).toInt())
        expo = ModuleHost(module, app) { name, body ->
            events += name to body
            print("$name ${json(body)}")
        }
    }

    /** Calls [name] with JS values and hands its result, or its error, to [settled]. */
    fun callAsync(name: String, args: List<Any?>, settled: (Any?, Rejection?) -> Unit) {
        pending.incrementAndGet()
        expo.call(name, args, object : Promise {
            override fun resolve(value: Any?) { settled(value, null); pending.decrementAndGet() }
            override fun reject(code: String, message: String?, cause: Throwable?) { settled(null, Rejection(code, message)); pending.decrementAndGet() }
        })
    }

    /** Calls [name] and lets Android run until its promise settles; a rejection is thrown. */
    fun call(name: String, vararg args: Any?): Any? {
        val result = CompletableFuture<Any?>()
        callAsync(name, args.toList()) { value, error -> if (error != null) result.completeExceptionally(error) else result.complete(value) }
        runUntil { result.isDone }
        try { return result.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    fun runUntil(timeoutMs: Long = 120_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(); Thread.sleep(10)
        }
        pump()
    }

    /** One turn of Android's main thread: its queue, the services asked for, new notifications. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        for ((name, controller) in services.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
        val manager = app.getSystemService(NotificationManager::class.java)!!
        for (n in manager.activeNotifications) {
            val extras = n.notification.extras
            val text = "${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}"
            if (notifications.put(n.id, text) != text) print("notification ${n.id} $text")
        }
        notifications.keys.retainAll(manager.activeNotifications.map { it.id }.toSet())
    }

    fun running(service: Class<out Service>) = services.containsKey(service.name)

    /** The battery as a device would report it: [percent] full, not charging. */
    fun battery(percent: Int) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, 0))
    }

    fun destroy() = expo.destroy()

    companion object {
        fun json(value: Any?): String = when (value) {
            null, Unit -> "null"
            is String -> JSONObject.quote(value)
            is FloatArray -> JSONArray(value.toList()).toString()
            else -> JSONObject.wrap(value).toString()
        }

        /** JS values from JSON: numbers arrive as Double. */
        fun fromJson(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
            is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
            is Number -> value.toDouble()
            else -> value
        }
    }
}
