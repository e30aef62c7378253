/*
 * Keeps the device processing a meeting in the background. The companion's set starts the service
 * with a notification text, updates the text of a running service, or stops it when given null.
 * Each start command re-posts the foreground notification, and the first one also takes a partial
 * wake lock that expires after six hours. onDestroy releases the lock and removes the
 * notification. If going to the foreground or starting or stopping fails, the error is logged and
 * the service stops itself or set returns false instead of crashing the app.
 */
package nl.fenbefen.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Voorgronddienst die de CPU wakker houdt (gedeeltelijke wakelock, hoogstens zes uur)
 * zolang een overleg verwerkt wordt.
 */
class WorkService : Service() {
    /**
     * Null until the first start command, and reset to null again in onDestroy after the lock is
     * released.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Runs on every start command, so a new text replaces the notification under the same
            // ID; the data-sync type is only passed on API 29 and up, otherwise 0.
            ServiceCompat.startForeground(this, NOTIFICATION_ID,
                notification(intent?.getStringExtra(EXTRA_TEXT)),
                if (Build.VERSION.SDK_INT >= 29)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
            // Later start commands only update the notification and do not take a second lock.
            if (wakeLock == null) {
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenbefen:verwerken")
                // With reference counting off, the single release in onDestroy always frees the
                // lock.
                lock.setReferenceCounted(false)
                // The timeout makes the lock expire after MAX_MS even if onDestroy never runs.
                lock.acquire(MAX_MS)
                wakeLock = lock
            }
        } catch (throwable: Throwable) {
            // Lukt de voorgrond niet, dan stopt de dienst in plaats van de app te laten vallen.
            Log.w(TAG, "op de voorgrond houden mislukt: ${throwable.message ?: throwable}")
            stopSelf()
        }
        // The system does not restart the service after killing it; the caller must call set
        // again.
        return START_NOT_STICKY
    }

    /** Android meldt dat de toegestane tijd voor de voorgronddienst op is; stop dan. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "tijd op (soort $fgsType)"); stopSelf()
    }

    override fun onDestroy() {
        // The isHeld check is needed because the lock may already have expired by its timeout.
        wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    private fun notification(text: String?): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does nothing, so this can run on every update.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Verwerken",
            NotificationManager.IMPORTANCE_LOW))
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Fenbefen verwerkt een overleg")
            .setContentText(text ?: "Transcriberen en notulen maken.")
            .setOngoing(true).setContentIntent(open).build()
    }

    companion object {
        private const val CHANNEL = "verwerken"
        private const val NOTIFICATION_ID = 4712
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val MAX_MS = 6L * 60 * 60 * 1000
        private const val EXTRA_TEXT = "text"
        private const val TAG = "FenbefenWerk"

        /** Start de dienst of werk de melding bij met [text], of stop met `null`.
         *  `false` als starten of stoppen mislukte. */
        fun set(ctx: Context, text: String?): Boolean = try {
            val intent = Intent(ctx, WorkService::class.java)
            if (text == null) ctx.stopService(intent)
            else ctx.startService(intent.putExtra(EXTRA_TEXT, text))
            // True only means the start or stop call did not throw.
            true
        } catch (throwable: Throwable) {
            val dienst = if (text == null) "stoppen" else "starten"
            Log.w(TAG, "dienst $dienst mislukt: ${throwable.message ?: throwable}"); false
        }
    }
}
