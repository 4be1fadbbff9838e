/*
 * Foreground service (type specialUse) that keeps the terminal connected to the relay: while the
 * device is paired it sends a heartbeat through PhoneTerminalEngine every HEARTBEAT_MS, which
 * refreshes the bot list and the connected flag; it stops itself once the pairing is gone.
 */
package com.beldaza.phone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs one heartbeat loop on an IO coroutine scope. onCreate posts a low-importance ongoing
 * notification and enters the foreground. Each onStartCommand launches the loop only when none is
 * running, so repeated start() calls share a single loop. The loop rechecks pairing before every
 * beat and calls stopSelf once it is false, and onDestroy cancels the scope to end any loop still
 * running.
 */
class PhoneTerminalService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Beldaza 终端连接", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Beldaza 终端在线")
            .setContentText("保持与云端 Bot 的连接")
            .setOngoing(true)
            .build()
        // Done in onCreate, so the service is in the foreground before the first onStartCommand,
        // as start() launching it with startForegroundService demands.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or finished job both pass this check, so a sticky restart or a start after the
        // loop ended launches a fresh loop.
        if (heartbeatJob?.isActive != true) {
            val engine = PhoneTerminalEngine.get(this)
            heartbeatJob = scope.launch {
                // Pairing is read before the first beat, so an unpaired device sends no heartbeat
                // and stops at once.
                while (isActive && engine.prefs.isPaired) {
                    engine.sendHeartbeat()
                    // delay is cancellable, so scope.cancel ends the loop mid-wait rather than
                    // after 30 s.
                    delay(HEARTBEAT_MS)
                }
                stopSelf()
            }
        }
        // A sticky restart arrives with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "beldaza_terminal"
        private const val NOTIFICATION_ID = 4101
        private const val HEARTBEAT_MS = 30_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PhoneTerminalService::class.java))
        }
    }
}
