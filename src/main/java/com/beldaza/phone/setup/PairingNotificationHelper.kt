/*
 * Posts and cancels the wireless-debug pairing notifications on one high-importance channel.
 * `showInputPrompt` posts an ongoing notification with a direct-reply action. Text typed there is
 * broadcast to `PairingReplyReceiver` with `ACTION_SUBMIT_CODE`, stored under `KEY_PAIRING_CODE`.
 * `showStatus` posts a status notification that opens `MainActivity`, and `cancel` removes it.
 * Every post uses the same ID, so each call replaces whatever notification is showing.
 */
package com.beldaza.phone.setup

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.beldaza.phone.MainActivity
import com.beldaza.phone.R

/**
 * Notification UI for wireless-debug pairing.
 *
 * Offers a notification with a direct-reply text field ([RemoteInput]): the user types the
 * 6-digit code into the field and never has to switch back to Beldaza's own UI.
 */
object PairingNotificationHelper {
    private const val CHANNEL_ID = "beldaza_wireless_pairing"
    /**
     * The input prompt and the status notification share this ID, so they replace each other
     * rather than stacking.
     */
    private const val NOTIFICATION_ID = 1091
    /**
     * This is the key the receiver must use to read the typed code from the reply results.
     */
    const val KEY_PAIRING_CODE = "pairing_code"
    const val ACTION_SUBMIT_CODE = "com.beldaza.phone.action.SUBMIT_PAIRING_CODE"

    /**
     * Both show methods call this before posting, so callers need not call it first. Creating a
     * channel that already exists with the same ID does not add a second one.
     */
    fun ensureChannel(context: Context) {
        // Returns silently if the notification service is unavailable; nothing is posted
        // afterwards either.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Beldaza 手机配对引导",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "在系统配对弹窗上方直接输入 6 位配对码，无需切换界面"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * [portFound] is the wireless-debug pairing port if one was already found; the
     * notification text tells the user what to do in either case.
     */
    fun showInputPrompt(context: Context, portFound: Int?) {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        val remoteInput = RemoteInput.Builder(KEY_PAIRING_CODE)
            .setLabel("输入屏幕上的 6 位配对码")
            .build()

        val replyIntent = Intent(context, PairingReplyReceiver::class.java).apply {
            action = ACTION_SUBMIT_CODE
        }
        // The reply intent must be mutable so the system can attach the typed text.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
        )

        val replyAction = NotificationCompat.Action.Builder(
            R.drawable.ic_launcher_foreground,
            "填入 6 位配对码",
            pendingIntent,
        ).addRemoteInput(remoteInput).build()

        // `portFound` only changes the wording. Its value is not shown or passed on.
        val contentText = if (portFound != null) {
            "点下方按钮直接输入配对码，Beldaza 会自动连上并回到桌面"
        } else {
            "在无线调试里点「使用配对码配对设备」，看到 6 位数字后点此输入"
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(
                if (portFound != null) "已找到配对窗口，输入 6 位配对码即可"
                else "打开「使用配对码配对设备」后填 6 位码",
            )
            .setContentText(contentText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .addAction(replyAction)
            .build()

        // Any exception thrown while posting is dropped, so a failed post leaves no notification
        // and does not crash.
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    /** Status notification; tapping it opens MainActivity. */
    fun showStatus(context: Context, title: String, body: String, ongoing: Boolean = false) {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets the activity start from a non-activity context. SINGLE_TOP reuses
            // `MainActivity` if it is already on top.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 1 keeps this PendingIntent separate from the reply one. It can be immutable
        // because nothing is attached to it.
        val contentIntent = PendingIntent.getActivity(
            context,
            1,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setContentIntent(contentIntent)
            .build()
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    /**
     * Removes whichever notification is showing, since they share one ID. Does nothing if the
     * service is unavailable.
     */
    fun cancel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.let { manager ->
            runCatching { manager.cancel(NOTIFICATION_ID) }
        }
    }
}
